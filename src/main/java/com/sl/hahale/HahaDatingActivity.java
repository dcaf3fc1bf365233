/*
 * Runs a chat-hall screen that joins the hall, then polls the server for shared messages, the
 * member list, private messages and scrolling notices, and posts the user's own messages. Control
 * runs in a fixed chain: onCreate calls login, a successful login calls startTimer for a first
 * one-off fetch, and that fetch's success calls start_timer, which runs MyTask every six seconds
 * on a Timer thread. MyTask hands each response to MyHandler on the main thread, and
 * anyly_dating_json spreads it across the views. The field http is reused by several requests, so
 * it always holds the most recent HttpTask, which the force-quit button in request_exit cancels.
 */
package com.sl.hahale;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.sl.hahale.adapter.FriendAdapter;
import com.sl.hahale.bean.FriendItem;
import com.sl.hahale.control.VerticalScrollTextView;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HahaDatingActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView txtv_title;
	private TextView txtv_right_btn;
	
	/**
	 * Two ListViews share one area; which one is showing is tracked only by which tab TextView has
	 * a background, and anyly_dating_json reads that to decide what to parse.
	 */
	private ListView listv_all_mess;
	private ListView listv_users;
	private TextView txtv_all_mess;
	private TextView txtv_users;
	private RelativeLayout layout_all_mess;
	private SimpleAdapter listItemAdapter;
	private FriendAdapter friendAdapter;
	
	private VerticalScrollTextView v_txtv_gongyao;
	/**
	 * Grows for the whole session: each poll appends to it, and its size is sent back as
	 * maxMessNum in every data request.
	 */
	private ArrayList<HashMap<String,Object>> listItemMess;
	
	private EditText edit_input_mess;
	
	private MyHandler myHandler;
	private Timer timer;
	
	private PopupWindow popupWindow;
	private TextView txtv_addFriend;
	/**
	 * Index of the member row last tapped; the popup's send and add-friend handlers look up the
	 * FriendItem at this position in friendAdapter.
	 */
	private int currSel_user;
	
	/**
	 * Private-message total last seen, used to work out how many are new; it is only ever raised,
	 * never lowered.
	 */
	private int my_mess_num = 0;
	/**
	 * Whole last response that carried new private messages, passed unparsed to MyDatingMessDialog
	 * when the badge is tapped.
	 */
	private String my_mess_jsonData;
	
	/**
	 * Replaced by each new request, so after login it holds the latest data, add-friend or exit
	 * task rather than a fixed one.
	 */
	private HttpTask http;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.haha_dating);
        
        txtv_all_mess = (TextView)findViewById(R.id.txtv_all_mess);
        txtv_all_mess.setOnClickListener(this);
        
        txtv_users = (TextView)findViewById(R.id.txtv_users);
        txtv_users.setOnClickListener(this);
        
        listv_all_mess = (ListView)findViewById(R.id.listv_all_mess);
        listv_users = (ListView)findViewById(R.id.listv_users);
        layout_all_mess = (RelativeLayout)findViewById(R.id.layout_all_mess);
        
        Button btn_commit = (Button)findViewById(R.id.btn_commit);
        btn_commit.setOnClickListener(this);
        Button btn_exit = (Button)findViewById(R.id.btn_exit);
        btn_exit.setOnClickListener(this);
        
        edit_input_mess = (EditText)findViewById(R.id.edit_input_mess);
        
        txtv_title = (TextView)findViewById(R.id.txtv_title);
        txtv_right_btn = (TextView)findViewById(R.id.txtv_right_btn);
        txtv_right_btn.setOnClickListener(this);
        
        //滚动广告
        v_txtv_gongyao = (VerticalScrollTextView) findViewById(R.id.scrollH_txtv);
 		v_txtv_gongyao.setOnClickListener(this);
 		
 		//开始登陆后再请求“哈哈大厅”首次数据
 		login();
    }
	
	private void login(){
		JSONObject jsonObject = new JSONObject();	
	    try {
	    	jsonObject.put("action", RequestHttpType.Client_Request_Action_HaHaDating_Login);
	    	jsonObject.put("userID", UseID);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		http = new HttpTask("ClientHahaDating", jsonObject.toString(), new RequestResultCallback(){

			@Override
			public void onSuccess(byte type, String json) {
				txtv_title.setText("哈哈大厅");
				
				try {
					JSONObject jsonO = new JSONObject(json);	
			        Toast.makeText(HahaDatingActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				//开始计时请求与服务器交互数据
				startTimer();
			}

			@Override
			public void onFail(byte type, RequestException exc) {
				txtv_title.setText("哈哈大厅");
				
				String error = exc.getMessage();
				Toast.makeText(HahaDatingActivity.this, error, Toast.LENGTH_LONG).show();
				
				//保存错误提示
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()),"ClientHahaDating", phoneModel,"登录哈哈大厅："+error);
			}
			
		});
		
		http.setRequest();
		txtv_title.setText("正在登录哈哈大厅……");
	}
	
	private void startTimer(){
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", RequestHttpType.Client_Request_Action_HaHaDating_GetData);
			jsonObject.put("userID", UseID);
			//还没有消息列表时，maxMessNum 传1
			if(listItemMess==null){
				jsonObject.put("maxMessNum", 1);
			}
			else{
				jsonObject.put("maxMessNum", listItemMess.size());
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		http = new HttpTask("ClientHahaDating", jsonObject.toString(), new RequestResultCallback(){

			@Override
			public void onSuccess(byte type, String json) {
				txtv_all_mess.setText("大厅消息");
				
				//在主线程中启动计时请求
				start_timer();
				
				//解析首次获取的数据
				anyly_dating_json(json);
			}

			@Override
			public void onFail(byte type, RequestException exc) {
				Toast.makeText(HahaDatingActivity.this, exc.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		});
		
		http.setRequest();
		txtv_all_mess.setText("正在获取大厅信息……");
	}
	
	/**
	 * Chooses what to refresh from a response: the shared messages or the member list, depending
	 * on which tab is selected, and the private-message badge and notices every time. If neither
	 * tab has a background, neither list is touched on that pass.
	 */
	private void anyly_dating_json(String jsonData){
		//当大厅消息背景不为空时，则还在大厅消息的界面
		if(txtv_all_mess.getBackground()!=null){
			//解析大厅的信息
			analysis_Mess_json(jsonData);
		}
		//当大厅成员背景不为空时，则还在大厅成员的界面
		if(txtv_users.getBackground()!=null){
			//解析大厅用户
			analysis_users_json(jsonData);
		}
		
		//解析发给我的消息查看
		analysis_my_mess(jsonData);
		
		//解析广告，并显示
		anylysis_gonggao(jsonData);
	}
	
	/**
	 * Appends each entry of "all_mess" to listItemMess, decrypting its content with
	 * decryptAES_Utf, so messages pile up across polls rather than being replaced. An empty array
	 * leaves the list and adapter untouched.
	 */
	private void analysis_Mess_json(String jsonData){		
		//获取大厅列表时的 消息列表
		if(jsonData!=null && !jsonData.equals("") && !jsonData.equals("{}")){
			try {
				JSONArray jsonA = new JSONObject(jsonData).getJSONArray("all_mess");
				int num = jsonA.length();
				if(listItemMess==null){
					listItemMess = new ArrayList<HashMap<String, Object>>();
				}
				if(num>0){
					//先把单条消息解析加到listItemMess中
					for(int i=0; i<num; i++){
						JSONObject item = jsonA.getJSONObject(i);
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("userName", item.getString("userName"));
						map.put("time", item.get("time"));
						map.put("content", CryptUtil.getInstance().decryptAES_Utf(item.getString("content")));	
						listItemMess.add(map);
					}
					//然后下面最后一块设置到listv_all_mess中
					if(listItemAdapter==null){
						listItemAdapter = new SimpleAdapter(this, listItemMess, R.layout.comment_list_item, 
								new String[]{"userName", "time", "content"}, 
								new int[]{R.id.txtv_userName, R.id.txtv_time, R.id.txtv_coommentI});

						listv_all_mess.setAdapter(listItemAdapter);
					}
					else{
						//更新数据
						listItemAdapter.notifyDataSetChanged();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the member list from "all_users" on every poll, replacing the previous entries, and
	 * keeps each member's id and other fields so the popup actions can use them later. If the
	 * array is empty the old list stays on screen as it was.
	 */
	private void analysis_users_json(String jsonData){		
		//获取大厅列表时的 成员列表
		if(jsonData!=null && !jsonData.equals("") && !jsonData.equals("{}")){
			try{
				JSONArray jsonA = new JSONObject(jsonData).getJSONArray("all_users");
				int num = jsonA.length();
				if(num>0){
					if(friendAdapter==null){
						friendAdapter = new FriendAdapter(this);
						for(int i=0; i<num; i++){	
							JSONObject item = jsonA.getJSONObject(i);
							int userID = item.getInt("ta_userID");
							String userName = item.getString("ta_userName");
							int leAge = item.getInt("leAge");
							String imgHead = item.getString("imgHead");
							int saveNum = item.getInt("saveNum");
							//信息保存到自定义类，方便做点击响应时的二次请求
							friendAdapter.addItem(new FriendItem(userID, userName, leAge, imgHead, saveNum));	
						}
						// The tab label is set back from its loading text only when the first
						// non-empty member list arrives.
						txtv_users.setText("大厅成员");
						listv_users.setAdapter(friendAdapter);
					}
					else{
						//刚开始就不是空值就只要清除原来的数据
						friendAdapter.clear();
						//再从json解析重新添加
						for(int i=0; i<num; i++){	
							JSONObject item = jsonA.getJSONObject(i);
							int userID = item.getInt("ta_userID");
							String userName = item.getString("ta_userName");
							int leAge = item.getInt("leAge");
							String imgHead = item.getString("imgHead");
							int saveNum = item.getInt("saveNum");
							//信息保存到自定义类，方便做点击响应时的二次请求
							friendAdapter.addItem(new FriendItem(userID, userName, leAge, imgHead, saveNum));	
						}
						//重新设置
						friendAdapter.notifyDataSetChanged();
					}
					// The listener is set again on every poll that has members; the new one
					// replaces the old, so only one is active at a time.
					listv_users.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						
						public void onItemClick(AdapterView<?> parent, View v,int index,long id) {
							// Each tap creates a new popup and overwrites popupWindow, so the
							// dismiss code in the handlers only reaches the latest one.
							currSel_user = index;
							//初始化弹出界面
			    			View popupWindow_view = getLayoutInflater().inflate(R.layout.comment_list_fmenu, null, false);
			    			popupWindow = new PopupWindow(popupWindow_view,
			    					70,64,true);
			    			//设置动画效果  
			    			popupWindow.setAnimationStyle(R.style.AnimationFade);
			    			// Any touch on the popup closes it; returning false lets the touch
			    			// continue to the child views, whose clicks are routed to onClick
			    			// below.
			    			popupWindow_view.setOnTouchListener(new View.OnTouchListener(){
		
								public boolean onTouch(View view, MotionEvent event) {
									if (popupWindow != null && popupWindow.isShowing()){
										popupWindow.dismiss();    
					                    popupWindow = null;  
			                        }
									return false;
								}
							});
			    			
			    			TextView txtv_send = (TextView)popupWindow_view.findViewById(R.id.txtv_send);
			    			txtv_send.setOnClickListener(HahaDatingActivity.this);
			    			txtv_addFriend = (TextView)popupWindow_view.findViewById(R.id.txtv_addFriend);
			    			txtv_addFriend.setOnClickListener(HahaDatingActivity.this);
			    			
			    			popupWindow.showAsDropDown(v);
						}					
					});
					
				}	 		
			}catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * The "message" field is an encrypted string that decrypts to a JSON object, which holds a
	 * "message" array of private messages. Only the array length is compared with my_mess_num, to
	 * set the unread badge.
	 */
	private void analysis_my_mess(String jsonData){
		if(jsonData!=null && !jsonData.equals("") && !jsonData.equals("{}")){
			try {
				//解密
				String my_mess_json = new JSONObject(jsonData).getString("message");
				my_mess_json = CryptUtil.getInstance().decryptAES(my_mess_json);
				
				if(my_mess_json!=null && !my_mess_json.equals("") && !my_mess_json.equals("{}")){
					JSONArray jsonA = new JSONObject(my_mess_json).getJSONArray("message");
					int num = jsonA.length();
					//消息有更新才显示
					if(num>my_mess_num){
						// Example: with my_mess_num at 3, a count of 5 shows "2", while a count of
						// 15 gives 12 and shows "9+". If the count stays the same or drops, the
						// badge and stored data stay as they are.
						int mess_num = num - my_mess_num;
						if(mess_num>9){
							txtv_right_btn.setText("9+");
						}
						else{
							txtv_right_btn.setText(String.valueOf(mess_num));
						}
						//更新消息
						my_mess_jsonData = jsonData;
						my_mess_num = num;
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reads the "gonggao" array, where element i keeps its text under the key "gao"+i and its link
	 * under "gao_link"+i (element 0 uses "gao0" and "gao_link0"), and decrypts both. Any missing
	 * key throws and no notices are updated on that pass.
	 */
	private void anylysis_gonggao(String jsonData){
 		//解析广告，并显示
		try {
				String gm[];
				String gm_link[]; 
				JSONArray array = new JSONObject(jsonData).getJSONArray("gonggao");
				int num = array.length();
				gm = new String[num];
				gm_link = new String[num];
				for(int i=0; i<num; i++){
					JSONObject item = array.getJSONObject(i);
					gm[i] = CryptUtil.getInstance().decryptAES(item.getString("gao"+i));//公告数组
					
					gm_link[i] = CryptUtil.getInstance().decryptAES(item.getString("gao_link"+i));
				}
				//初始化超链接
		     	v_txtv_gongyao.init_link(gm_link);  
		 		//开始滚动广告，生成新线程
				v_txtv_gongyao.init(gm);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
 	}

	public void onClick(View v) {
		switch(v.getId()){
			case R.id.scrollH_txtv:
				// The scrolling view reports the link of the notice showing when it was tapped; an
				// empty string means no link and nothing opens.
				String link = v_txtv_gongyao.getClickLink();
				if(!link.equals("")){
					Uri uri = Uri.parse(link);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					startBrowser(it);
				}
				break;
			
			case R.id.btn_commit:
				String mess = edit_input_mess.getText().toString();
				// Text that is only whitespace is refused; the sent text is the untrimmed
				// original, encrypted.
				if(mess!=null && !mess.trim().equals("")){
					JSONObject jsonObject = new JSONObject();
					try {
						jsonObject.put("action", RequestHttpType.Client_Request_Action_HaHaDating_Send);
						jsonObject.put("userID", UseID);
						jsonObject.put("mess", CryptUtil.getInstance().encryptAES(mess));
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					
					HttpTask http_send = new HttpTask("ClientHahaDating", jsonObject.toString(), new RequestResultCallback(){

						@Override
						public void onSuccess(byte type, String json) {
							//清空输入信息框
							edit_input_mess.setText("");
							
							try {
								JSONObject jsonO = new JSONObject(json);	
						        Toast.makeText(HahaDatingActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFail(byte type, RequestException exc) {
							String error = exc.getMessage();
							Toast.makeText(HahaDatingActivity.this, error, Toast.LENGTH_LONG).show();
							
							//保存错误提示
							database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()),"ClientHahaDating", phoneModel,"在大厅发表信息："+error);
						}
						
					});
					
					http_send.setRequest();
				}
				else{
					Toast.makeText(this,"输入要发表的内容!",Toast.LENGTH_SHORT).show();
				}
				
				break;
			case R.id.txtv_all_mess:
				//设置“大厅消息”标签背景颜色
				txtv_all_mess.setBackgroundResource(R.drawable.txtv_sel_ground); 
				txtv_users.setBackgroundDrawable(null);
				layout_all_mess.setVisibility(View.VISIBLE);
				listv_users.setVisibility(View.GONE);
				break;
			case R.id.txtv_users:
				//设置“大厅成员”标签背景颜色
				txtv_users.setBackgroundResource(R.drawable.txtv_sel_ground); 
				txtv_all_mess.setBackgroundDrawable(null);
				listv_users.setVisibility(View.VISIBLE);
				layout_all_mess.setVisibility(View.GONE);
				// A null adapter means no non-empty member list has arrived yet, so a loading
				// label is shown until one does.
				if(friendAdapter==null)
					txtv_users.setText("正在获取成员");
				else
					txtv_users.setText("大厅成员");
				break;
			case R.id.txtv_send:
				int userID_send = ((FriendItem)friendAdapter.getItem(currSel_user)).userID;
				// Sending a private message to oneself is refused by comparing the selected
				// member's id with the logged-in id.
				if(userID_send==UseID){
					Toast.makeText(this, "您不可以给自己发私信！",Toast.LENGTH_SHORT).show();
					break;
				}
				
				Intent intent_send = new Intent();
				Bundle bundle_send = new Bundle();
				bundle_send.putInt("to_userID", userID_send);
				// The "from" value 1 is passed on to SendPrivateMessActivity together with the
				// target user id.
				bundle_send.putInt("from", 1);
				intent_send.putExtras(bundle_send);
				intent_send.setClass(this, SendPrivateMessActivity.class);
				startActivity(intent_send);
				
				//关闭弹出窗口
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();    //关闭弹出框
					popupWindow = null;    //popupWindow 弹出框对象
				}
				break;
			case R.id.txtv_addFriend:
				int userID = ((FriendItem)friendAdapter.getItem(currSel_user)).userID;
				if(userID==UseID){
					Toast.makeText(this, "您不可以添加自己为好友！",Toast.LENGTH_SHORT).show();
					break;
				}
				
				String myString = "";
				try {
					// The add-friend request is built with JSONStringer and goes to a different
					// endpoint ("ClientAddFriend") from the hall requests.
					myString = new JSONStringer().object().key("action").value(RequestHttpType.Client_Friend_Type_Insert).key("my_userID")
					.value(UseID).key("ta_userID").value(userID).endObject().toString();
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				
				http = new HttpTask("ClientAddFriend", myString, new RequestResultCallback(){

				@Override
				public void onSuccess(byte type, String json) {
						//关闭弹出窗口
						if (popupWindow != null && popupWindow.isShowing()) {
							popupWindow.dismiss();    //关闭弹出框
							popupWindow = null;    //popupWindow 弹出框对象
						}
						try {
							JSONObject jsonO = new JSONObject(json);	
					        Toast.makeText(HahaDatingActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}			
				}

				@Override
				public void onFail(byte type, RequestException exc) {
					//关闭弹出窗口
					if (popupWindow != null && popupWindow.isShowing()) {
						popupWindow.dismiss();    //关闭弹出框
						popupWindow = null;    //popupWindow 弹出框对象
					}
					String error = exc.getMessage();
					Toast.makeText(HahaDatingActivity.this, error, Toast.LENGTH_SHORT).show();
				}
				
				});
				
				http.setRequest();
				// The popup button is relabelled and disabled until the callback closes the popup,
				// so repeated taps cannot send the request twice.
				txtv_addFriend.setText("正在添加");
				txtv_addFriend.setClickable(false);
				break;
			case R.id.btn_exit:
				// cancel() does not set the field to null, so the null check that follows is true
				// only if polling never started; only then does the screen close without telling
				// the server.
				if(timer!=null)timer.cancel();
				if(timer==null){
					finish();
				}
				else{
					request_exit();
					
				}
				break;
			case R.id.txtv_right_btn:
				//重新设置消息值为0
				txtv_right_btn.setText("0");
				
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putString("jsonData", my_mess_jsonData);
				intent.putExtras(bundle);
				intent.setClass(this, MyDatingMessDialog.class);
				startActivity(intent);
				break;
		}
		
	}
	
	/**
	 * Sends the leave-hall request behind a cancelable progress dialog. The screen closes on
	 * success, or at once through the force-quit button. On failure the dialog stays open, so
	 * force-quit or back is the way out.
	 */
	private void request_exit(){
		final ProgressDialog exitProgress = new ProgressDialog(this);
		exitProgress.setMessage("正在退出，请稍候……");
		exitProgress.setIndeterminate(true);
		// 设置ProgressDialog 的进度条是否不明确 
		exitProgress.setCancelable(true);
		// 设置ProgressDialog 是否可以按退回键取消 
		exitProgress.setButton("强制退出",new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				exitProgress.dismiss();
				//中断原有请求
				http.cancel();
				finish();
			} 
		});
		
		JSONObject jsonObject = new JSONObject();	
	    try {
			jsonObject.put("action", RequestHttpType.Client_Request_Action_HaHaDating_Exit);
			jsonObject.put("userID", UseID);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		http = new HttpTask("ClientHahaDating", jsonObject.toString(), new RequestResultCallback(){

			@Override
			public void onSuccess(byte type, String json) {
				try {
					JSONObject jsonO = new JSONObject(json);	
			        Toast.makeText(HahaDatingActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				exitProgress.dismiss();
				finish();
			}

			@Override
			public void onFail(byte type, RequestException exc) {
				String error = exc.getMessage();
				Toast.makeText(HahaDatingActivity.this, error, Toast.LENGTH_LONG).show();
				
				//保存错误提示
				database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()),"ClientHahaDating", phoneModel,"离开哈哈大厅："+error);	
			}
			
		});
		
		http.setRequest();
		exitProgress.show();	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the same exit path as the exit button. Returning false for every key, back
		// included, means the system's default handling also runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(timer!=null)timer.cancel();
			if(timer==null)
				finish();
			else 
				request_exit();
		}
		return false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//页面销毁时停止轮询
		if(timer!=null)timer.cancel();
	}
	
	private void start_timer(){
		// The no-argument Handler is tied to the Looper of the calling thread, which is why this
		// is called from the first fetch's callback and not from the timer thread.
		myHandler = new MyHandler();
		timer = new Timer();
		//一秒后开始，每六秒请求一次
		timer.schedule(new MyTask(), 1000, 6000);
	}
	
	class MyHandler extends Handler {  
  	  
	    public MyHandler() {  
	        super();
	    }  
	  
	    public MyHandler(Looper L) {  
	        super(L);  
	    }  
	  
	    /**
	     * Runs on the handler's thread with the response body MyTask put under "jsonData", so all
	     * view updates happen there and not on the timer thread.
	     */
	    @Override  
	    public void handleMessage(Message msg) {  
	       //取出数据
		  String jsonData = msg.getData().getString("jsonData");  
		  //更新数据
		  anyly_dating_json(jsonData);
		}  		
			
	}
	
	/**
	 * Runs on the Timer thread: it builds the same data request as startTimer, encrypts it, posts
	 * it with 30-second connect and read timeouts, and passes a 200 response on to myHandler. Any
	 * other status or any exception just skips that poll.
	 */
	class MyTask extends TimerTask {
		public void run(){
			HttpUriRequest request = new HttpPost("http://dating-server.example/ClientHahaDating");
			request.getParams().setParameter("http.connection.timeout",30000);
			request.getParams().setParameter("http.socket.timeout",30000);
			
			JSONObject jsonObject = new JSONObject();	
		    try {
		    	jsonObject.put("action", RequestHttpType.Client_Request_Action_HaHaDating_GetData);
				jsonObject.put("userID", UseID);
				// Same count rule as startTimer: 1 before any message list exists, otherwise the
				// number of messages already held.
				if(listItemMess==null){
					jsonObject.put("maxMessNum", 1);
				}
				else{
					jsonObject.put("maxMessNum", listItemMess.size());
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			
			String myString = jsonObject.toString();
			
			try {
				//加密发送
				if(myString!=null && !myString.equals("")){
					myString = CryptUtil.getInstance().encryptAES(myString);
					((HttpPost) request).setEntity(new StringEntity(myString,"UTF-8"));
				}
				
				DefaultHttpClient httpClient = new DefaultHttpClient();
			    HttpResponse response = httpClient.execute(request);
				// 判断是否响应成功
				if (response.getStatusLine().getStatusCode() == 200) {
					ByteArrayOutputStream  content = new  ByteArrayOutputStream();
					response.getEntity().writeTo(content);
					String ret = new String(content.toByteArray()).trim();//转码
					// Anything before the first "{" is dropped. If the body has no "{", indexOf
					// returns -1, substring throws, and the catch below skips this poll.
					ret = ret.substring(ret.indexOf("{"));
					content.close();
					//通过Handler回到主线程更新界面
					Message msg=new Message();
					Bundle b=new Bundle();  
					//传入jsonData数据
					b.putString("jsonData", ret);
					msg.setData(b);		
					//调用myHandler在主线程更新数据
					myHandler.sendMessage(msg);
				}
				// A new client is created and shut down on every run, so no connection is kept
				// between polls; after an exception this line is skipped.
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}

}
