/*
 * Owns the app's one SQLite database, which holds a single table of shrunken-image records keyed
 * by file path. ImageDb reaches it through the shared getInstance object and the table name
 * constant.
 */
package com.gmail.anolivetree.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "db";

	public static final String IMAGE_TABLE_NAME = "shrunkenImage";

	/**
	 * Column names come from ImageDb, so renaming one there changes this schema. filePath is the
	 * primary key, which is why inserting a duplicate path fails.
	 */
	private static final String SQL_CREATE = "CREATE TABLE " + IMAGE_TABLE_NAME + " ("
			+ ImageDb.CN_STR_FILE_PATH + " TEXT PRIMARY KEY, "
			+ ImageDb.CN_STR_FILE_DIR + " TEXT, "
			+ ImageDb.CN_STR_MEDIA_STORE_URI + " TEXT, "
			+ ImageDb.CN_STR_ORIGINAL_URI + " TEXT, "
			+ ImageDb.CN_LONG_DATE_ADDED + " INTEGER  )";

	private static DbHelper instance = null;

	public static DbHelper getInstance(Context ctx) {
		if( instance == null ) {
			instance = new DbHelper(ctx);
		}
		return instance;
	}

	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change discards every stored row.
		dropAllTable(db);
		db.execSQL(SQL_CREATE);
	}

	private void dropAllTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE_NAME);
	}
}
