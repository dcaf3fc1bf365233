/*
 * Fetches and shows help text from the server: it sends a "ClientHelp" request, and either
 * callback hides the loading overlay and reveals the text view. On success the JSON "help" field
 * is decrypted into the view; on failure the error is shown and logged locally.
 */
package com.sl.hahale;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sl.hahale.net.HttpTask;
import com.sl.hahale.net.RequestException;
import com.sl.hahale.net.RequestResultCallback;
import com.sl.hahale.util.CryptUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends BaseActivity{
	private TextView txtv_help_content;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_layout);
		
		txtv_help_content = (TextView)findViewById(R.id.txtv_help_content);
		
		progressBar=(RelativeLayout)findViewById(R.id.layout_loading);
		
		
		HttpTask http = new HttpTask("ClientHelp",null,
				new RequestResultCallback(){

					@Override
					public void onSuccess(byte msgCode, String body) {
						// Runs before parsing, so the overlay closes and the text view appears
						// even if the JSON is bad.
						close_progressBar();
						// Only a JSONException is caught; on a missing or malformed field the view
						// stays empty.
						try {
							JSONObject jsonObject = new JSONObject(body);
							
							txtv_help_content.setText(CryptUtil.getInstance()
	                				.decryptAES(jsonObject.getString("help")));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(byte msgCode, RequestException error) {
						close_progressBar();
						String err = error.getMessage();
    	        		Toast.makeText(HelpActivity.this,err, Toast.LENGTH_LONG).show();	//错误提示
    	        		// Stores the user ID, the current time as a string, the request name, the
    	        		// phone model and the message.
    	        		database.insertErrorData(String.valueOf(UseID),getStringfromDate(System.currentTimeMillis()),"ClientHelp",phoneModel,err);
					}
		});
		http.setRequest();
	}
	
	/**
	 * Both callbacks call this, so the text view becomes visible even when the request fails.
	 */
	private void close_progressBar(){
		closeProgress();
		txtv_help_content.setVisibility(View.VISIBLE);
	}

}
