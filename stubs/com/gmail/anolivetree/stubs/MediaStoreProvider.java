/*
 * Stand-in for Android's media store under Robolectric, the app's host. Robolectric's own provider
 * for authority "media" refuses an insert that carries _data and a delete that matches nothing, so
 * the tests and the start register this one in its place. It keeps the rows in SQLite, opens an
 * item's _data file for openInputStream and deletes that file with its row, as the device's media
 * store does.
 */
package com.gmail.anolivetree.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreProvider extends ContentProvider {
	static final String TABLE = "images";
	static final Uri IMAGES = Uri.parse("content://media/external/images/media");

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
				+ " title TEXT, _display_name TEXT, datetaken INTEGER, date_added INTEGER, date_modified INTEGER,"
				+ " mime_type TEXT, _size INTEGER, orientation INTEGER, latitude REAL, longitude REAL)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("date_added", System.currentTimeMillis() / 1000);
		long id = db.insert(TABLE, null, row);
		return id == -1 ? null : ContentUris.withAppendedId(IMAGES, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (isItem(uri)) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (isItem(uri)) {
			selection = "_id=?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// As on a device, an item's file goes with its row.
		try (Cursor c = db.query(TABLE, new String[] { "_data" }, selection, selectionArgs, null, null, null)) {
			while (c.moveToNext()) {
				if (c.getString(0) != null) {
					new File(c.getString(0)).delete();
				}
			}
		}
		return db.delete(TABLE, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// This always throws, whereas Android's media store updates the matching rows.
		throw new UnsupportedOperationException("the app does not update media rows");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// mode is ignored and the file always opens read-only, whereas Android's media store
		// honours a write mode.
		try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
			if (!c.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private static boolean isItem(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+");
	}
}
