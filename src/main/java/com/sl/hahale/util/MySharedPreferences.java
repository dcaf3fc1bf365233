/*
 * Keeps key–value data in one private preferences file, which is opened from BaseActivity.instance
 * when the class is first used, and offers static helpers to read and write it. Each write helper
 * opens an editor, makes its changes and commits them synchronously. The read helpers return "",
 * false or -1 when a key is absent.
 */
package com.sl.hahale.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;

import com.sl.hahale.BaseActivity;

public final class MySharedPreferences{

	/**
	 * Set once when the class loads, so BaseActivity.instance must already be set by then; a null
	 * instance makes this line throw a NullPointerException.
	 */
	public static SharedPreferences My_ShareData = BaseActivity.instance
			.getSharedPreferences("com_sl_anyhappt_hahale_data",
					Activity.MODE_PRIVATE);

	/**
	 * 添加int类型缓存数据
	 */
	public static void putInt(String key, int value) {
		Editor editor = My_ShareData.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * 添加int数组类型缓存数据
	 */
	public static void putInts(String[] keys, int[] values) {
		if (keys == null) {
			Log.e("BiweenSharedPreferences---putInts", "keys为null");
		} else {
			if (values != null) {
				Editor editor = My_ShareData.edit();
				int length = keys.length;
				// The loop runs over keys.length, so values must have at least as many entries as
				// keys; any extra values are ignored.
				for (int i = 0; i < length; i++) {
					editor.putInt(keys[i], values[i]);
				}
				// All pairs go into one commit, so they are written together.
				editor.commit();
			} else {
				Log.e("BiweenSharedPreferences---putInts", "values为null");
			}
		}
	}

	/**
	 * 添加String类型缓存数据
	 */
	public static void putString(String key, String value) {
		Editor editor = My_ShareData.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * 添加String数组类型缓存数据
	 */
	public static void putStrings(String[] keys, String[] values) {
		if (keys == null) {
			Log.e("BiweenSharedPreferences---putStrings", "keys为null");
		} else {
			if (values != null) {
				Editor editor = My_ShareData.edit();
				int length = keys.length;
				for (int i = 0; i < length; i++) {
					editor.putString(keys[i], values[i]);
				}
				editor.commit();
			} else {
				Log.e("BiweenSharedPreferences---putStrings", "values为null");
			}
		}
	}

	/**
	 * 添加boolean类型缓存数据
	 */
	public static void putBoolean(String key, boolean value) {
		Editor editor = My_ShareData.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	/**
	 * 得到String类型缓存数据
	 */
	public static String getString(String key) {
		return My_ShareData.getString(key, "");
	}

	/**
	 * 得到boolean类型缓存数据
	 */
	public static boolean getBoolean(String key) {
		return My_ShareData.getBoolean(key, false);
	}

	/**
	 * 得到int类型缓存数据
	 */
	public static int getInt(String key) {
		// Because -1 is the default, a missing key looks the same as a stored -1.
		return My_ShareData.getInt(key, -1);
	}

	/**
	 * 清除缓存数据
	 */
	public static void clearAllData() {
		Editor editor = My_ShareData.edit();
		editor.clear();
		editor.commit();
	}
}
