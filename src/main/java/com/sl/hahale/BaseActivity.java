/*
 * Holds state and helpers shared by the app's activities through static fields. Each onCreate
 * records itself as the current instance, lazily creates one HaHaLeDatabase and one device
 * description string, and refreshes the network flag. Subclasses must assign progressBar from
 * their own layout before calling showProgress or closeProgress. They use getStringfromDate
 * together with the static UseID and phoneModel when logging failed requests.
 */
package com.sl.hahale;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.sl.hahale.database.HaHaLeDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseActivity extends Activity {

    /** 是否有网络链接 */
    public static boolean isNowHaveNet = true;


    public static final boolean isDebug = true;

    public static final String Version = "2.0";

    public static final String ChanelID = "7";

    /** 用户的id号 */
    public static int UseID = -1;

    public static final String NoLogin_Info = "你目前是游客，请您先登录！";

    /** 数据库对象 */
    public static HaHaLeDatabase database;

    /** 当前页面对象 */
    public static BaseActivity instance;

    public RelativeLayout progressBar;

    public static String phoneModel;

    public static boolean isShowChargeContent = false;

    public static String ShangwuPhone = "01234567890";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This points to the most recently created activity, which is not necessarily the visible
        // one.
        instance = this;

        if (database == null) {
            // Created once, with the first activity as context, and reused by every later
            // activity.
            database = new HaHaLeDatabase(this);
        }

        if (phoneModel == null) {
            // Spaces and hyphens in the model become underscores, so a model "A 1-B" gives
            // "A_1_B". It is computed only once per process.
            phoneModel = "手机型号：" + Build.MODEL.replaceAll(" ", "_").replace("-", "_") + "系统版本" + Build.VERSION.RELEASE.trim();

        }

        isHaveNet();
    }



    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /** 判断当前的网络 **/
    public void isHaveNet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivityManager.getActiveNetworkInfo();
        // The flag is updated only here, once per onCreate, so it can go stale between activities.
        if (networkinfo == null || !networkinfo.isAvailable()) {
            isNowHaveNet = false;
        } else {
            isNowHaveNet = true;
        }
    }

    // 打开进度条
    public void showProgress() {
        // Throws NullPointerException if the subclass has not assigned progressBar.
        progressBar.setVisibility(View.VISIBLE);
    }

    // 关闭进度条
    public void closeProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /** 用系统浏览器打开链接，没有该浏览器时交给其他能打开链接的应用 */
    public void startBrowser(Intent it) {
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            // Clearing the component drops the explicit target, so the system resolves the intent
            // by its action and data instead. A second failure propagates to the caller.
            it.setComponent(null);
            startActivity(it);
        }
    }

    public final static String getStringfromDate(long millis) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe. It
        // uses the device's default time zone and locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(millis);
        return formatter.format(curDate);
    }

}
