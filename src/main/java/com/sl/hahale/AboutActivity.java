/*
 * On creation, shows the about layout and sends a "ClientAbout" request with no body. On success
 * the reply is parsed as JSON, and its "about" field is passed through CryptUtil's decryptAES and
 * shown. On failure the error is toasted and logged to the shared database. Both paths go through
 * close_progressBar, which hides the loading view and reveals the text.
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

public class AboutActivity extends BaseActivity {

    private TextView txtv_about_content;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        txtv_about_content = (TextView) findViewById(R.id.txtv_about_content);
        // progressBar must be assigned before any callback runs, because
        // BaseActivity.closeProgress dereferences it.
        progressBar = (RelativeLayout) findViewById(R.id.layout_loading);

        HttpTask http = new HttpTask("ClientAbout", null, new RequestResultCallback() {

            @Override
            public void onSuccess(byte type, String response) {
                close_progressBar();
                // A reply that is not JSON or lacks "about" is only printed, so the text view
                // becomes visible but stays empty.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    txtv_about_content.setText(CryptUtil.getInstance().decryptAES(jsonObject.getString("about")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(byte type, RequestException e) {
                close_progressBar();
                String error = e.getMessage();
                Toast.makeText(AboutActivity.this, error, Toast.LENGTH_LONG).show();
                // The error row holds the user id (-1 when not logged in), a formatted timestamp,
                // the endpoint name, the device description and the message.
                database.insertErrorData(String.valueOf(UseID),getStringfromDate(System.currentTimeMillis()), "ClientAbout", phoneModel, error);

            }
        });

        http.setRequest();

    }

    /**
     * Both callbacks share this, so the content area is shown whatever the outcome.
     */
    private void close_progressBar() {
        closeProgress();
        txtv_about_content.setVisibility(View.VISIBLE);
    }

}
