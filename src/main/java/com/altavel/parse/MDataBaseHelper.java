/*
 * Writes a word entry from a BSON object into the SQLite table cdata, one row per name, and opens
 * a new connection for each save.
 */
package com.altavel.parse;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.altavel.util.Constants;

import org.bson.BasicBSONObject;

public class MDataBaseHelper {
	
	/**
	 * Because of IF NOT EXISTS this can run before every insert; name is the primary key that the
	 * replace-on-conflict insert depends on.
	 */
	private static String saveSql = "create table IF NOT EXISTS cdata (name text(300) primary key,"
			+ "wordexp text(1500),"
			+ "wordsynon text(2500),"
			+ "wordsimilar text(2500),"
			+ "wordsentences text,"
			+ "worddualsolutions text,"
			+ "wordgroup text(2500),"
			+ "wordmatch text(2500))";
	
	/**
	 * Each call opens a new connection at the configured path, creating the file if needed, and
	 * the caller must close it.
	 */
	public synchronized static SQLiteDatabase getDataBase(){
		SQLiteDatabase db = SQLiteDatabase.openDatabase(Constants.dataBasePath,
				null, SQLiteDatabase.CREATE_IF_NECESSARY);
		return db;
	}
	
	
	public synchronized static void saveParseData(BasicBSONObject dObject){
		if(dObject == null) return;
		SQLiteDatabase db = getDataBase();
		db.execSQL(saveSql);
		ContentValues values = new ContentValues();
		for (String key : new String[] { "name", "wordexp", "wordsynon", "wordsimilar", "wordsentences",
				"worddualsolutions", "wordgroup", "wordmatch" })
			values.put(key, dObject.getString(key, ""));
		// Saving an existing name again replaces the old row instead of failing.
		db.insertWithOnConflict("cdata", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

}
