/*
 * Shows the joke app's home screen and fills it from one JSON payload. After the title bar's
 * slide-in animation ends, request() fetches the home data from the server, or from the local
 * database when offline or when the request fails. analysis_json then rebuilds the hot list, the
 * category grid and the ad scroller, in that order. Only after that does it reveal the content,
 * run the saved auto-login and upload stored error logs. The inherited UseID, where -1 means
 * guest, decides whether category and home buttons open their screens or send the user to
 * LoginActivity.
 */
package com.sl.hahale;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.control.AutoHScrollImg;
import com.sl.hahale.database.DatabaseHelper;
import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;
import com.sl.hahale.util.MySharedPreferences;
import com.sl.hahale.xiaohua.XiaohuaDetailActivity;
import com.sl.hahale.xiaohua.XiaohuaKindListActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HomeActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Sent as the "action" value of the home request and also passed to setRequest, so the server
	 * and the callbacks see the same type code.
	 */
	public static final byte RequestType_GetHomeData = 0;
	/**
	 * Menu item ids checked in onOptionsItemSelected; they only need to differ from each other.
	 */
	public static final int MenuIndex_MyHome = 1;
	public static final int MenuIndex_About = 2;

	/**
	 * Static, so the login label can be reached without an instance. Its text ("登录" = login, "注销"
	 * = logout) is also the state onClick reads to choose between logging in and logging out.
	 */
	public static TextView txtv_left_btn;
	
	/**
	 * Starts as empty arrays, so the first init_hot_listview call from onCreate builds an empty
	 * list before any data exists. The four hot arrays are parallel and indexed by list position.
	 */
	private String[] hot_typeNames = new String[0], hot_titles = new String[0],hot_clickNum = new String[0];
	private int[] hot_ids = new int[0];
	
	/**
	 * Stay null until analysis_json parses the "kind" and "ad" sections. init_layout_ad checks for
	 * that null state before it uses them.
	 */
	private String[] kind_names,img_url,img_adUrl;
	private int[] kind_ids,img_scrollTime;

	private AutoHScrollImg scroll_ad;
	private LinearLayout layout_kind;
	private ListView listv_tuijian;
	private ImageView imgv_kind_expend_icon, imgv_tuijian_expend_icon,
			btn_my_home, btn_haha_dating, btn_share, btn_more;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_xiaohua_layout);				
		progressBar = (RelativeLayout)findViewById(R.id.layout_loading);
		
		txtv_left_btn = (TextView) findViewById(R.id.txtv_left_btn);
		// The label reflects the user state at creation. autoLogin and onClick update it later.
		if (UseID == -1) {
			txtv_left_btn.setText("登录");
		}else {
			txtv_left_btn.setText("注销");
		}
		txtv_left_btn.setOnClickListener(this);
		
		// init_tab only starts the animation. The network request runs from its end callback, so
		// loading begins after the title bar finishes sliding in.
		init_tab();
		init_hot_listview();
		
		btn_my_home = (ImageView) findViewById(R.id.btn_my_home);
		btn_my_home.setOnClickListener(this);
		btn_haha_dating = (ImageView) findViewById(R.id.btn_haha_dating);
		btn_haha_dating.setOnClickListener(this);
		btn_share = (ImageView) findViewById(R.id.btn_share);
		btn_share.setOnClickListener(this);
		btn_more = (ImageView) findViewById(R.id.btn_more);
		btn_more.setOnClickListener(this);
	}
	
	private void init_tab() {
		RelativeLayout tab = (RelativeLayout) findViewById(R.id.tab);
		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.push_top_in);
		// A factor of 10 makes the slide start slowly and finish sharply. setFillAfter keeps the
		// tab at its end position instead of snapping back.
		animation.setInterpolator(new AccelerateInterpolator(10));
		animation.setFillAfter(true);
		tab.startAnimation(animation);

		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {
			}

			// Setting the title and calling request here ties the first data load to the end of
			// the animation rather than to onCreate.
			public void onAnimationEnd(Animation animation) {
				((TextView) findViewById(R.id.txtv_homt_title)).setText("<<哈哈乐>>");
				request();
			}
		});
	}
	
	/**
	 * Called once from onCreate with empty arrays and again after each parse, replacing the
	 * adapter each time. Each row maps "typename", "title" and "clickNum" onto the three text
	 * views of the item layout.
	 */
	private void init_hot_listview(){
        listv_tuijian = (ListView) findViewById(R.id.listv_tuijian);
        imgv_tuijian_expend_icon = (ImageView) findViewById(R.id.imgv_hot_expend_icon);

        ArrayList<HashMap<String,Object>> listItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0,n = hot_ids.length; i < n; i++) {
            HashMap <String,Object>map = new HashMap <String,Object>();
            // The type name is wrapped in 【】 brackets for display; the title and click count are
            // shown as-is.
            map.put("typename", "【" + hot_typeNames[i]+"】");
            map.put("title", hot_titles[i]);
            map.put("clickNum", hot_clickNum[i]);
            listItem.add(map);
        }
        SimpleAdapter listItemAdapter=new SimpleAdapter(this,listItem,R.layout.home_xiaohua_hot_item,
                new String[]{"typename", "title","clickNum"},
                new int[]{R.id.txtv_typeName,R.id.txtv_title,R.id.txtv_clickNum});
        listv_tuijian.setAdapter(listItemAdapter);
        listv_tuijian.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// The clicked position indexes hot_ids directly. That works because the adapter
            	// rows were built in the same order as the arrays.
            	int tuijian_detailID = hot_ids[position];
            	
            	Intent intent = new Intent();		
  				intent.setClass(HomeActivity.this, XiaohuaDetailActivity.class);						
  				Bundle bundle = new Bundle();
  				bundle.putInt("from", XiaohuaDetailActivity.FromActivity_TuiJina);
  				// -1 is passed as typeID because a hot item is opened from the mixed hot list
  				// rather than from a category.
  				bundle.putInt("typeID", -1);
  				bundle.putInt("detailId", tuijian_detailID);
  				intent.putExtras(bundle);
  				startActivity(intent); 	     
            }
        });

		RelativeLayout imgv_hot_expand = (RelativeLayout) findViewById(R.id.imgv_tuijian_expand);
		imgv_hot_expand.setOnClickListener(this);
	}
	
	/**
	 * Lays out categories three per row inside layout_kind. Each row is a RelativeLayout and each
	 * entry is a TextView whose view id is the category's typeID. For example, with 5 kinds:
	 * indexes 0, 1, 2 go left, center and right in the first row, and index 3 opens a second row
	 * (left) with 4 in its center.
	 */
	private void init_kind_layout(){	
        layout_kind = (LinearLayout)findViewById(R.id.layout_kind);
        imgv_kind_expend_icon = (ImageView)findViewById(R.id.imgv_kind_expend_icon);
		
		// The first row is created before the loop, which is why case 0 only adds a new row when i
		// > 0.
		RelativeLayout item = new RelativeLayout(this);
		LayoutParams lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);		
		item.setLayoutParams(lp);
		layout_kind.addView(item);
		TextView txtv;
		for (int i = 0,n = kind_names.length; i < n; i++) {
			txtv = new TextView(this);
			txtv.setTextSize(14);
			txtv.setTextColor(getResources().getColor(R.color.txtv_link));
			// One category name gets angle brackets instead of the 【】 used for all the others.
			if (kind_names[i].equals("成人笑话")) {
				txtv.setText("<"+kind_names[i]+">");
			}else {
				txtv.setText("【"+kind_names[i]+"】");
			}
			// The category id is stored as the view id so the shared click handler can read it
			// back with v.getId().
			txtv.setId(kind_ids[i]);
			
			// three kinds per row: left, center, right
			switch (i % 3) {
			case 0:
				if (i>0) {
					item = new RelativeLayout(this);
					lp=new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					item.setLayoutParams(lp);
					layout_kind.addView(item);
				}
				RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				txtv.setLayoutParams(textlp);
				break;
			case 1:
				RelativeLayout.LayoutParams textlp2 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textlp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				txtv.setLayoutParams(textlp2);
				break;
			case 2:
				RelativeLayout.LayoutParams textlp3 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				textlp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				textlp3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				txtv.setLayoutParams(textlp3);
				break;
			default:
				break;
			}
			
			txtv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Guests get a toast and the login screen instead of the category list.
					if (UseID ==-1) {
						Toast.makeText(HomeActivity.this, "你目前是游客，请您先登录！", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(HomeActivity.this, LoginActivity.class);
						startActivity(intent);
						return;
					}
					
					Intent intent = new Intent();
					intent.setClass(HomeActivity.this, XiaohuaKindListActivity.class);
					Bundle bundle  = new Bundle();
					bundle.putInt("typeID", v.getId());
					intent.putExtras(bundle);
					startActivity(intent);
					
				}
			});
			
			item.addView(txtv);
		}
        
		RelativeLayout imgv_kind_expand = (RelativeLayout) findViewById(R.id.imgv_kind_expand);
		imgv_kind_expand.setOnClickListener(this);
	}
	
	/**
	 * Runs only once all three ad arrays exist. The arrays are parallel: image url, per-image
	 * scroll time and click-through url share an index.
	 */
	private void init_layout_ad(){
		if(img_url == null || img_scrollTime==null|| img_adUrl==null)
			return;
		scroll_ad = (AutoHScrollImg)findViewById(R.id.scroll_ad);
		scroll_ad.init_imgs(img_url,img_scrollTime,img_adUrl);
		scroll_ad.setOnClickListener(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// Back is always consumed (returns true) and shows a confirm dialog. Every other key falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("退出提示");
			builder.setMessage("您真的要退出吗?");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							/***********************关闭线程池*************************************/
							HttpTask.executorService.shutdownNow();
							// Confirming shuts down the shared request thread pool with
							// shutdownNow and then kills the whole process, not just this
							// activity.
							android.os.Process.killProcess(android.os.Process.myPid());
						}

					});
			builder.setNegativeButton("取消", null);
			builder.create().show();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.txtv_left_btn:
			// The label text decides the action: "登录" opens login, anything else logs out locally
			// by resetting UseID to -1 without a server call.
			if (txtv_left_btn.getText().equals("登录")) {
				Intent intent_login = new Intent();
				intent_login.setClass(HomeActivity.this, LoginActivity.class);
				startActivity(intent_login);
			}else {
				UseID = -1;
				txtv_left_btn.setText("登录");
				Toast.makeText(this, "恭喜您,注销成功!", Toast.LENGTH_SHORT).show();
			}	
			break;
		case R.id.scroll_ad:
			// The click opens the ad url at the scroller's current index, so it follows whichever
			// image is showing at that moment.
			Uri uri = Uri.parse(scroll_ad.getAdUrls()[scroll_ad.getCurrIndex()]);
			Intent it = new Intent(Intent.ACTION_VIEW,uri);
			it.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			startBrowser(it);
			break;
		case R.id.btn_my_home:
			// Each bottom button flickers using the flicker drawable with default interpolator and
			// no listener, then performs its action.
			setAnimation(this, btn_my_home, R.drawable.flicker, null, null);
			Intent intent_my_home = new Intent();
			// Guests are sent to login with a toast; logged-in users go to their home page. The
			// same check is repeated for the dating button and for the options menu.
			if (UseID == -1) {
				intent_my_home.setClass(HomeActivity.this, LoginActivity.class);	
				Toast.makeText(this, "你目前是游客，请您先登录！", Toast.LENGTH_SHORT).show();
			}else {
				intent_my_home.setClass(HomeActivity.this, MyHomeActivity.class);
			}			
			startActivity(intent_my_home);
			break;
		case R.id.btn_haha_dating:
			setAnimation(this, btn_haha_dating, R.drawable.flicker, null, null);
			Intent intent = new Intent();
			if (UseID==-1) {
				intent.setClass(this, LoginActivity.class);
				Toast.makeText(this, "你目前是游客，请您先登录！", Toast.LENGTH_SHORT).show();
			}else {
				intent.setClass(this, HahaDatingActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btn_share:
			setAnimation(this, btn_share, R.drawable.flicker, null, null);
			// Opens the SMS composer with a prefilled share text by using the mms-sms MIME type
			// with ACTION_VIEW.
			Intent intent_share = new Intent(Intent.ACTION_VIEW);
			intent_share.putExtra(
					"sms_body",
					"哈哈乐，乐哈哈，随时随地看笑话，随时随地享受欢乐！\n链接地址为：http://downloads.example/app.apk");
			intent_share.setType("vnd.android-dir/mms-sms");
			startActivity(intent_share);
			break;
		case R.id.btn_more:
			setAnimation(this, btn_more, R.drawable.flicker, null, null);
			Intent intent_more = new Intent();
			intent_more.setClass(HomeActivity.this, MoreActivity.class);
			startActivity(intent_more);
			break;
		case R.id.imgv_tuijian_expand:
			// isShown is used as the toggle state: a visible list is hidden with the closed icon,
			// otherwise it is shown with the open icon. The category toggle below works the same
			// way.
			if (listv_tuijian.isShown()) {
				listv_tuijian.setVisibility(View.GONE);
				imgv_tuijian_expend_icon.setImageResource(R.drawable.expand_close);
			}else {
				listv_tuijian.setVisibility(View.VISIBLE);
				imgv_tuijian_expend_icon.setImageResource(R.drawable.expand_open);
			}
			break;
		case R.id.imgv_kind_expand:
			if (layout_kind.isShown()) {
				layout_kind.setVisibility(View.GONE);
				imgv_kind_expend_icon.setImageResource(R.drawable.expand_close);
			}else {
				layout_kind.setVisibility(View.VISIBLE);
				imgv_kind_expend_icon.setImageResource(R.drawable.expand_open);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds the body {"action":0}. If building fails, the body stays as the empty string it was
	 * initialised to.
	 */
	private void request(){
		showProgress();
		
		String myString = "";
		try {
			myString = new JSONStringer().object()
					.key("action").value(RequestType_GetHomeData)
					.endObject().toString();
		} catch (JSONException e) {
				e.printStackTrace();
		}		
		
		// When offline, the cached home JSON from the database is parsed directly. If nothing is
		// cached, analysis_json receives null and just closes the progress indicator.
		if (!isNowHaveNet) {			
			analysis_json(database.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua]));
		}else {
			HttpTask httpTask = new HttpTask("ClientHomeServlet", myString, new RequestResultCallback() {
				
				@Override
				public void onSuccess(byte type, String response) {
					// A successful response is parsed first and then stored as the cache, so the
					// next offline start shows this data.
					analysis_json(response);
					database.insertData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua], response);
				}
				
				@Override
				public void onFail(byte type, RequestException e) {
					String error = e.getMessage();
					Toast.makeText(HomeActivity.this, error,
							Toast.LENGTH_LONG).show();
					// On failure, the error message is toasted and the cached copy is shown. Only
					// after that is the failure recorded in the error table with user id, time,
					// servlet name and phone model.
					analysis_json(database.getData(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_HomeXiaoHua]));
					database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientHomeServlet", phoneModel, "笑话：" + error);
				}
			});
			
			/*********************发起请求**************************************/
			httpTask.setRequest(RequestType_GetHomeData);			
		}		
		
	}
	
	/**
	 * Null input only closes the progress view and leaves the content layout hidden. Otherwise the
	 * sections are parsed in order "hot", "kind", "ad", "shangwu", and each UI section is rebuilt
	 * right after its arrays are filled. A JSONException skips every later section, but progress
	 * is still closed, the content is shown and the follow-up calls still run.
	 */
	private void analysis_json(String json){
		if (json == null) {
			closeProgress();
		} else {
			try {
				JSONObject jsonObject = new JSONObject(json);
				JSONArray jsonArray = jsonObject.getJSONArray("hot");
				int num = jsonArray.length();
				hot_ids = new int[num];
				hot_typeNames = new String[num];
				hot_titles = new String[num];
				hot_clickNum = new String[num];
				
				for (int i = 0; i < num; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					hot_ids[i] = item.getInt("ID");
					// Text fields arrive AES-encrypted and are decrypted through CryptUtil.
					// Numeric fields such as ID and clickNum are read as plain ints.
					hot_typeNames[i] = CryptUtil.getInstance().decryptAES(
							item.getString("typeName"));
					hot_titles[i] = CryptUtil.getInstance().decryptAES(
							item.getString("title"));
					hot_clickNum[i] = String.valueOf(item.getInt("clickNum"));
				}	
				init_hot_listview();

				jsonArray = jsonObject.getJSONArray("kind");
				num = jsonArray.length();
				kind_names = new String[num];
				kind_ids = new int[num];
				
				for (int i = 0; i < num; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					kind_names[i] = CryptUtil.getInstance().decryptAES(
							item.getString("typeName"));
					kind_ids[i] = item.getInt("typeID");
				}
				init_kind_layout();
				
				jsonArray = jsonObject.getJSONArray("ad");
				num = jsonArray.length();
				img_url = new String[num];
				img_scrollTime = new int[num];
				img_adUrl = new String[num];
				
				for (int i = 0; i < num; i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					img_url[i] = CryptUtil.getInstance().decryptAES(
							item.getString("url"));
					img_scrollTime[i] = item.getInt("scrollTime");
					img_adUrl[i] = CryptUtil.getInstance().decryptAES(
							item.getString("adUrl"));
				}
				init_layout_ad();
				
				ShangwuPhone = jsonObject.getString("shangwu");		
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			closeProgress();
			((RelativeLayout)findViewById(R.id.layout_content)).setVisibility(View.VISIBLE);
			// Auto-login and the error upload start only after home data has been displayed,
			// whether it came from the network or from the cache.
			autoLogin();
			submmitErrorLog();
		}
	}
	
	/**
	 * Does nothing unless the saved "isAutoLogin" flag is true. Otherwise it replays the stored
	 * user name and password with version "2.0" to the user servlet.
	 */
	private void autoLogin(){
		boolean isAutoLogin = MySharedPreferences.getBoolean("isAutoLogin");
		if (isAutoLogin) {
			String userName = MySharedPreferences.getString("userName");
			String password = MySharedPreferences.getString("password");
			JSONObject loginJson = new JSONObject();
			try {
				loginJson.put("action", LoginActivity.Client_User_Login);
				loginJson.put("userName", userName);
				loginJson.put("password", password);
				loginJson.put("version", "2.0");
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
			
			HttpTask httpTask = new HttpTask("ClientUserServlet", loginJson.toString(), new RequestResultCallback() {
				
				@Override
				public void onSuccess(byte type, String response) {
					try {
						JSONObject jsonObject = new JSONObject(response);
						int succCode = jsonObject.getInt("isSucc");
						// isSucc codes: 0 means login refused (label stays login, server info
						// toasted); 1 means success (stores userID and the isShowChargeContent
						// flag); 2 means a version prompt. Any other code is ignored.
						switch (succCode) {
						case 0:
							txtv_left_btn.setText("登录");
							Toast.makeText(HomeActivity.this,jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
							break;
						case 1:
							UseID = jsonObject.getInt("userID");					
							txtv_left_btn.setText("注销");
							Toast.makeText(HomeActivity.this,jsonObject.getString("info"), Toast.LENGTH_SHORT).show();
							isShowChargeContent = jsonObject.getBoolean("isShowChargeContent");
							break;
							
						case 2:
							// a newer version is available: offer to open the download link
							final String info = jsonObject.getString("info");
							final String link = jsonObject.getString("link");
							
							final Dialog dialog = new AlertDialog.Builder(
									HomeActivity.this).create();
							Animation anim_dialog_in = AnimationUtils.loadAnimation(
									HomeActivity.this, R.anim.scale_in_animation);
							// The dialog is shown first and then its window is given a fixed 300
							// by 280 size, centred gravity and the inflated layout. Touching
							// outside does not close it.
							dialog.show();
							dialog.setCanceledOnTouchOutside(false);
							
							View view = LayoutInflater.from(HomeActivity.this).inflate(
									R.layout.version_dialog, null);
							view.setAnimation(anim_dialog_in);		
							WindowManager.LayoutParams lp = dialog.getWindow()
									.getAttributes();
							lp.height = 300;
							lp.width = 280;
							dialog.getWindow().setAttributes(lp);
							dialog.getWindow().setGravity(Gravity.CENTER);
							dialog.getWindow()
									.setContentView(view);							
							
							((TextView)view.findViewById(R.id.txtv_info)).setText(info);
							((Button)view.findViewById(R.id.btn_yes)).setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View v) {
									Uri uri = Uri.parse(link);
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									it.setClassName("com.android.browser",
											"com.android.browser.BrowserActivity");
									startBrowser(it);
									
									dialog.dismiss();
									// Accepting opens the link in the browser and then finishes
									// the home screen. Declining only cancels the dialog.
									HomeActivity.this.finish();					
								}
							});									
							
							((Button)view.findViewById(R.id.btn_no)).setOnClickListener(new View.OnClickListener() {					
								@Override
								public void onClick(View v) {
									dialog.cancel();								
								}
							});		
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFail(byte type, RequestException e) {
					String error = e.getMessage();
					Toast.makeText(HomeActivity.this, error,
							Toast.LENGTH_LONG).show();
					// Auto-login failures are logged under the user servlet name with the "自动登录"
					// prefix, so they are kept apart from home-data failures.
					database.insertErrorData(String.valueOf(UseID), getStringfromDate(System.currentTimeMillis()), "ClientUserServlet", phoneModel, "自动登录：" + error);
				}
			});	
			/*********************发起请求**************************************/				
			httpTask.setRequest();
		}
	}
	
	/**
	 * Uploads all stored error records in one request and does nothing when none exist. Records
	 * are deleted only on success; on failure they remain for the next home load.
	 */
	private void submmitErrorLog(){
		String errorData = database.getErrorData();
		if (errorData == null) {
			return;
		}
		HttpTask httpTask = new HttpTask(RequestHttpType.Client_Request_Action_ErrorLog, errorData, new RequestResultCallback() {

			@Override
			public void onSuccess(byte type, String response) {
				database.delectErrorLog();
			}

			@Override
			public void onFail(byte type, RequestException e) {
			}
		});
		httpTask.setRequest();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MenuIndex_MyHome, 0, "我的主页");
		menu.add(0, MenuIndex_About, 1, "关于哈哈乐");

		// Item order 0 and 1 keeps "My home" above "About".
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MenuIndex_MyHome:
			Intent intent_my_home = new Intent();
			if (UseID == -1) {
				intent_my_home.setClass(HomeActivity.this, LoginActivity.class);	
				Toast.makeText(this, "请您先登录！", Toast.LENGTH_SHORT).show();
			}else {
				intent_my_home.setClass(HomeActivity.this, MyHomeActivity.class);
			}			
			startActivity(intent_my_home);
			break;
		case MenuIndex_About:
			Intent intent = new Intent();
			intent.setClass(HomeActivity.this, AboutActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
		// The super call's result is returned even for handled items, so the menu handling does
		// not report consumption itself.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 对视图进行动画处理
	 */
	private void setAnimation(Context context, View view, int anim,
			Interpolator interpolator, Animation.AnimationListener listener) {
		// The animation comes from the given resource. The interpolator and listener are applied
		// only when non-null, otherwise the resource's own settings stay in effect.
		Animation animation = AnimationUtils.loadAnimation(context, anim);
		if (listener != null)
			animation.setAnimationListener(listener);
		if (interpolator != null) {
			animation.setInterpolator(interpolator);
		}
		view.startAnimation(animation);
	}
}
