/*
 * Stores one row per shrunken image, and later lists or deletes rows older than a cutoff. Each
 * call gets the database from the shared DbHelper. Rows are keyed by file path and stamped with
 * the insert time in milliseconds, which both cutoffs compare against.
 */
package com.gmail.anolivetree.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ImageDb {
	public static final String CN_STR_FILE_PATH = "filePath";
	public static final String CN_STR_FILE_DIR = "fileDir";
	public static final String CN_STR_MEDIA_STORE_URI = "mediaStoreUri";
	public static final String CN_STR_ORIGINAL_URI = "orgUri";
	public static final String CN_LONG_DATE_ADDED = "dateAdded";

	public static void insert(Context ctx, Uri orgUri, Uri mediaStoreUri, String fileDir, String filePath) {
		// A null argument is silently ignored, and nothing is stored.
		if( orgUri == null || mediaStoreUri == null || fileDir == null || filePath == null )
			return;

		ContentValues values = new ContentValues();
		values.put(CN_STR_FILE_PATH, filePath);
		values.put(CN_STR_FILE_DIR, fileDir);
		values.put(CN_STR_MEDIA_STORE_URI, mediaStoreUri.toString());
		values.put(CN_STR_ORIGINAL_URI, orgUri.toString());
		values.put(CN_LONG_DATE_ADDED, System.currentTimeMillis());

		DbHelper dbHelper = DbHelper.getInstance(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// insert returns -1 on failure, such as when filePath already exists; the existing row is
		// then rewritten with the new values and timestamp.
		long newId = db.insert(DbHelper.IMAGE_TABLE_NAME, null, values);
		if(newId == -1) {
			db.update(DbHelper.IMAGE_TABLE_NAME, values, CN_STR_FILE_PATH+"=?", new String[]{filePath});
		}
	}

	public static Cursor query(Context ctx, long dateMillisFind) {
		DbHelper dbHelper = DbHelper.getInstance(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String whereClause = null;
		String[] whereArgs = null;
		// A cutoff of zero or less returns every row; a cutoff of 5000 returns only rows whose
		// dateAdded is below 5000.
		if( dateMillisFind > 0 ) {
			whereClause = CN_LONG_DATE_ADDED + " < ?";
			whereArgs = new String[]{ Long.toString(dateMillisFind) };
		}

		return db.query(DbHelper.IMAGE_TABLE_NAME, null, whereClause, whereArgs, null, null, null);
	}

	public static int delete(Context ctx, long dateMillisDelete) {
		DbHelper dbHelper = DbHelper.getInstance(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String whereClause = null;
		String[] whereArgs = null;
		// Same cutoff rule as query; the result is how many rows were removed.
		if( dateMillisDelete > 0 ) {
			whereClause = CN_LONG_DATE_ADDED + " < ?";
			whereArgs = new String[]{ Long.toString(dateMillisDelete) };
		}

		return db.delete(DbHelper.IMAGE_TABLE_NAME, whereClause, whereArgs);
	}
}
