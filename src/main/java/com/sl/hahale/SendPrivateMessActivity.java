/*
 * Lets the user type a private message to the user in the "to_userID" extra and posts it through
 * HttpTask with the text encrypted by encryptAES. The send button stays relabelled and disabled
 * until either callback restores it. A failure is also written to the error log through database.
 * The back key and the cancel button both cancel a pending request.
 */
package com.sl.hahale;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestHttpType;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SendPrivateMessActivity extends BaseActivity implements
		View.OnClickListener {
	
	private EditText edit_content;
	private Button btn_send;
	
	private int to_userID;
	
	private HttpTask http;
	
	/**
	 * Overwritten from the "from" extra.
	 */
	private int from=0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_private_mess_layout);
		
		edit_content = (EditText)findViewById(R.id.edit_content);
		
		btn_send = (Button)findViewById(R.id.btn_send);
		btn_send.setOnClickListener(this);
		
		Button btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		
		// Bundle.getInt returns 0 when the key is absent.
		to_userID = bundle.getInt("to_userID");
		
		from = bundle.getInt("from");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The pending request is cancelled first, and the default back handling still runs
		// afterwards.
		if(keyCode==KeyEvent.KEYCODE_BACK && http!=null) {
	        http.cancel();
        }
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.btn_send: {
			String content = edit_content.getText().toString();
			
			// Input that is empty after trimming is refused with a toast and no request is made.
			if (content==null || content.trim().equals("")) {
				Toast.makeText(this, "请输入您想对Ta说的话！", Toast.LENGTH_SHORT).show();
				
				break;
			}
			
			String myString = "";
			try {
				// The body carries the action type, target and sender IDs, the encrypted content
				// and the "from" value received from the caller.
				myString = new JSONStringer().object().key("action")
						.value(RequestHttpType.Client_Message_Type_Insert).key("to_userID").value(to_userID).key("my_userID").value(UseID).key("content")
						.value(CryptUtil.getInstance().encryptAES(content)).key("from").value(from).endObject().toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			http = new HttpTask("ClientSendMess", myString, new RequestResultCallback() {

				public void onSuccess(byte type, String result) {
					btn_send.setText("发送");
					btn_send.setClickable(true);
					
					// Only success clears the input, so the text is kept after a failure.
					edit_content.setText("");
					
					try {
						JSONObject jsonO = new JSONObject(result);
						
						Toast.makeText(SendPrivateMessActivity.this, jsonO.getString("info"), Toast.LENGTH_SHORT).show();
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFail(byte type, RequestException e) {
					btn_send.setText("发送");
					btn_send.setClickable(true);
					
					String error = e.getMessage();
					
					Toast.makeText(SendPrivateMessActivity.this, error, Toast.LENGTH_SHORT).show();
					
					// The log entry records UseID, the current time, the request tag, phoneModel
					// and a description holding both user IDs and the error.
					database.insertErrorData(String.valueOf(UseID),
							getStringfromDate(System.currentTimeMillis()), "ClientSendMess",
							phoneModel, "发送私信to="+to_userID+"from="+UseID+"---"+error);
				}
			});
			http.setRequest();
			
			btn_send.setText("发送中……");
			btn_send.setClickable(false);
			
			break;
		}
		
		case R.id.btn_cancel: {
			if (http != null) {
 				http.cancel();
 			}

			// finish runs after any cancel, so the screen closes whether or not a request was
			// pending.
			finish();
			
			break;
		}

		default:
			break;
		}
	}
}
