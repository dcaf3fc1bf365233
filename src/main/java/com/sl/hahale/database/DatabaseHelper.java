/*
 * Creates and upgrades the app's SQLite database through SQLiteOpenHelper. HaHaLe_Tables_Name
 * lists every table, and the TableIndex_ constants are positions in that array, so the two must
 * stay in step. onCreate hands each name to HaHaLeDatabase.create_table, which picks the column
 * layout.
 */
package com.sl.hahale.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public  class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "AnyHappy_HaHaLe";
	private static final int DATABASE_VERSION = 1;
	/**
	 * The constructors pass this value, not DATABASE_VERSION, as the schema version; raising it
	 * triggers onUpgrade.
	 */
	private static final int VERSION = 1;
	public static final int TableIndex_ErrorLog = 0;
	public static final int TableIndex_HomeXiaoHua = 1;
	public static final int TableIndex_HomeXiaoHua_TuijianDetail = 2;
	public static final int TableIndex_HomeXiaoHua_KindList = 3;
	public static final int TableIndex_MoreYouLian = 4;
    public static final String[] HaHaLe_Tables_Name = new String[]{
    	"client_error_log",
    	"home_xiaohua_table","home_xiaohua_tuijian_detail",
    	"home_xiaohua_kindlist","more_youlian_list"
    };
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
		super(context, name, factory, VERSION);
	}
    
    //create the tables
    @Override
   	public void onCreate(SQLiteDatabase db) {
       for(String tab_name:HaHaLe_Tables_Name){
    	   HaHaLeDatabase.create_table(db, tab_name);
       }   				
   	}
    @Override
   	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Upgrading drops every listed table and recreates it, so all cached JSON and error logs
    	// are lost.
    	for(String tab_name:HaHaLe_Tables_Name){
    		String sql_update = "drop table if exists "+tab_name;
    		db.execSQL(sql_update);
    	}  
   		onCreate(db);
   	}
    @Override
    public void onOpen(SQLiteDatabase db) {// 每次success打开数据库后首先被执行
    	super.onOpen(db);   
	}
}
