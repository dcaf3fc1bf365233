/*
 * Stores cached JSON strings and a client error log in the tables that DatabaseHelper defines.
 * Each cache table has a single text column, and insertData keeps one live row by updating
 * existing rows instead of adding, so getData returns that row. The keyed overloads embed the
 * request key inside the JSON, so a read for another key counts as a miss. Every data method opens
 * the writable database first and closes it before returning, so calls are self-contained.
 */
package com.sl.hahale.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HaHaLeDatabase {
	// This is the real data column
	public static final String ColumnName = "jsonStr";
	public static final String Error_Column_UserID = "userId";
	public static final String Error_Column_Time = "time";
	public static final String Error_Column_Action = "action";
	public static final String Error_Column_PhoneModel = "model";
	public static final String Error_Column_Detail = "detail";
	/** 按请求缓存时，存进json里的请求标识 */
	public static final String Cache_Key = "cacheKey";
	

	public SQLiteDatabase db;
	/**
	 * Static, so every instance's opendStore uses the helper made by the latest constructor.
	 */
	private static DatabaseHelper DBHelper;

	public HaHaLeDatabase(Context ctx) {
		DBHelper = new DatabaseHelper(ctx);
		db = DBHelper.getWritableDatabase();
	}

    public void opendStore(){
    	db = DBHelper.getWritableDatabase();
    }
	//close the database
	public void close() {
		db.close();
	}
	
	public static void create_table(SQLiteDatabase db,String tableName){
		String sql;
		// The error log table gets five columns; every other name gets only the jsonStr column.
		if(tableName.equals(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_ErrorLog])){
			sql = "CREATE TABLE IF NOT EXISTS " + tableName + "("
			+ Error_Column_UserID + " integer,"
			+ Error_Column_Time + " text not null,"
			+ Error_Column_Action + " text not null,"
			+ Error_Column_PhoneModel + " text not null,"
			+ Error_Column_Detail + " text not null);";
		    db.execSQL(sql);
		}else{
			sql = "CREATE TABLE IF NOT EXISTS " + tableName + "(" + ColumnName
			+ " text not null);";
            db.execSQL(sql);
		}
	}
	public void insertData(String tableName,String jsonData){
		opendStore();
		ContentValues initialValues = new ContentValues();
		initialValues.put(ColumnName, jsonData);
		Cursor curDbInfo = db.query(tableName, new String[] { ColumnName },
				null, null, null, null, null);
		// The update has no where clause, so it rewrites every existing row; this method never
		// adds a row once the table has one.
		if (curDbInfo.getCount() > 0) {
			db.update(tableName, initialValues, null, null);
		}else{
		   db.insert(tableName, null, initialValues);
		}
		curDbInfo.close();
		close();
	}
	
	public String getData(String tableName){
		opendStore();
		String jsonData = null;
		Cursor cur = db.query(tableName, new String[] {ColumnName},
				null, null, null, null, null);
		if (cur != null&&cur.getCount()>0) {
			cur.moveToFirst();
			// Only the first row is read; an empty table yields null.
			jsonData =cur.getString(cur.getColumnIndex(ColumnName));
		}
		if (cur != null) {
			cur.close();
		}
		close();
		return jsonData;
	}

	/** 存一份按key区分的缓存：key随json存在同一行里，新的一份仍然覆盖旧的 */
	public void insertData(String tableName, String key, String jsonData) {
		try {
			// jsonData must be a JSON object; if it fails to parse, the exception is printed and
			// nothing is stored. Storing under key A and then reading with key B returns null.
			insertData(tableName, new JSONObject(jsonData).put(Cache_Key, key).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** 取按key区分的缓存，存的不是这个key时当作没有缓存 */
	public String getData(String tableName, String key) {
		String jsonData = getData(tableName);
		try {
			// A stored string that is not a JSON object is printed as an error and also treated as
			// a miss.
			if (jsonData != null && key.equals(new JSONObject(jsonData).optString(Cache_Key))) {
				return jsonData;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	public void insertErrorData(String userID,String time,String ationName,String model,String detail){
		opendStore();
		ContentValues initialValues = new ContentValues();
		initialValues.put(Error_Column_UserID, userID);
		initialValues.put(Error_Column_Time, time);
		initialValues.put(Error_Column_Action, ationName);
		initialValues.put(Error_Column_PhoneModel, model);
		initialValues.put(Error_Column_Detail, detail);
		db.insert(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_ErrorLog], null, initialValues);
		close();
	}
	
	public String getErrorData(){
		String back_data = null;
		opendStore();		
	     Cursor cur = db.query(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_ErrorLog], 
	    		 new String[] {Error_Column_UserID,Error_Column_Time,Error_Column_Action,
	    	        Error_Column_PhoneModel,Error_Column_Detail},
				null, null, null, null, null);
		// The result has the form {"error": [{userId, time, action, model, detail}, ...]} with one
		// object per row; an empty log returns null.
		if (cur != null&&cur.getCount()>0) {
		     JSONObject jsonParams = new JSONObject();
		     JSONArray jsonarr = new JSONArray();	     
		     try {
				// The cursor starts before the first row, so moveToNext visits every row. If a put
				// throws, the loop stops and the returned string may be just {}.
				while (cur.moveToNext()) {
					JSONObject jo =  new JSONObject();
		   		    jo.put(Error_Column_UserID, cur.getString(cur.getColumnIndex(Error_Column_UserID)));
		   		    jo.put(Error_Column_Time, cur.getString(cur.getColumnIndex(Error_Column_Time)));
		   		    jo.put(Error_Column_Action, cur.getString(cur.getColumnIndex(Error_Column_Action)));
		   		    jo.put(Error_Column_PhoneModel, cur.getString(cur.getColumnIndex(Error_Column_PhoneModel)));
		   		    jo.put(Error_Column_Detail, cur.getString(cur.getColumnIndex(Error_Column_Detail)));
		   		    jsonarr.put(jo);
				}
				jsonParams.put("error", jsonarr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		     cur.close();
			close();
		     back_data = jsonParams.toString();
		}else{
			cur.close();
			close();
		}
		return back_data;
	}
	public void delectErrorLog(){
		opendStore();
		// Deletes every error log row but keeps the table.
		db.delete(DatabaseHelper.HaHaLe_Tables_Name[DatabaseHelper.TableIndex_ErrorLog], null, null);
        close();
	}
}
