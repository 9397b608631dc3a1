/*
 * Deletes image files recorded in ImageDb that are older than a given age, then deletes their
 * MediaStore rows in batches and reports the number of deleted files to a listener. Once per
 * preference store, it first runs a legacy sweep of the app folder on external storage. A caller
 * sets the activity, optionally a listener, and then executes with one Integer in seconds. If the
 * media provider refuses a delete, a scan request for external storage is broadcast at the end.
 */
package com.gmail.anolivetree.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.gmail.anolivetree.db.ImageDb;
import com.gmail.anolivetree.shrinker.ImageShrinker;

import java.io.File;
import java.util.ArrayList;

public class DeleteOldImagesTask extends AsyncTask<Integer, Void, Integer> {
	/**
	 * Application context taken in setActivity; it stays null until then, and the background work
	 * uses it.
	 */
	Context ctx;
	EventListener mListener = null;
	/**
	 * Set by either delete path when the provider throws UnsupportedOperationException, and read
	 * once at the end of deleteOldImages.
	 */
	boolean shouldSendBroadcast = false;

	public void setActivity(Activity activity) {
		ctx = activity.getApplicationContext();
	}
	
	public void setEventListener(EventListener listener) {
		mListener = listener;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// Only the first argument is read, so execute needs at least one.
		int secs = params[0];

		// -1 means don't delete any
		if (secs != -1)
			return deleteOldImages(secs);
		else
			return 0;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		// AsyncTask runs this on the UI thread, and the listener is optional.
		if (mListener != null)
			mListener.onDeleteDone(result);
	}
	

	public static interface EventListener {
		/**
		 * @param numFiles Number of deleted files.
		 */
		public void onDeleteDone(int numFiles);
	}
	
	

	/**
	 * Delete old images from gallery app, and return the number of deleted files.
	 * 
	 * @param seconds
	 *            delete images which is older than this.
	 *            0 means delete all.
	 */
	public int deleteOldImages(int seconds) {
		int num = 0;

		// The flag is stored before the legacy run, so a failed or partial run is not repeated.
		if (!didLastDeleteWithOldWay()) {
			Log.i("IS", "deleting with old way");
			dontDeleteWithOldWayAnymore();
			num += deleteWithOldWay(seconds, ctx);
		}

		ArrayList<String> mediaStoreFilePaths = new ArrayList<String>();
		
		// 1000L keeps the product a long; with int arithmetic, 30 days (2,592,000 s) would
		// overflow. For seconds = 3600, olderThan = now − 3,600,000 ms.
		long olderThan = seconds == 0 ? 0 : System.currentTimeMillis() - seconds * 1000L;
		Cursor c = null;
		try {
			c = ImageDb.query(ctx, olderThan);
			// On an empty cursor, isAfterLast is already true, so the loop body never runs.
			c.moveToFirst();
			int colFilePath = c.getColumnIndexOrThrow(ImageDb.CN_STR_FILE_PATH);
			// The index is unused, but the call throws if the column is missing, and the catch
			// then skips the loop and ImageDb.delete.
			c.getColumnIndexOrThrow(ImageDb.CN_STR_MEDIA_STORE_URI);
			while (c.isAfterLast() == false) {
				String filePath = c.getString(colFilePath);
				if (filePath != null)
				{
					Log.i("IS", "file: " + filePath);
					File file = new File(filePath);
					if (file.exists()) {
						boolean deleted = file.delete();
						if (deleted) {
							Log.i("IS", " deleted");
							num++;
						}
						else
							Log.i("IS", " delete failed");
					}
					else
						Log.i("IS", " not exist");
					// The path is queued even if the file was missing or not deleted, so its
					// MediaStore row is still removed.
					mediaStoreFilePaths.add(filePath);
				}
				c.moveToNext();
			}
			// This runs only when the whole loop finished without an exception.
			ImageDb.delete(ctx, olderThan);
		}
		catch (Exception e) {}
		finally {
			if (c != null)
				c.close();
		}
		
		// Delete MediaStore entries in chunks
		int mediaStoreDeleteNum = 0;
		if (mediaStoreFilePaths.size() > 0) {
			try {
				do {
					final int CHUNK = 100;
					StringBuilder where = new StringBuilder();
					where.append(MediaStore.Images.Media.DATA);
					where.append(" IN (?");
					int i = 1;
					// i ends at min(remaining, 100). For 250 paths, the batches are 100, 100 and
					// 50.
					for (; i < mediaStoreFilePaths.size() && i < CHUNK; i++) {
						where.append(",?");
					}
					where.append(")");
					String[] whereArgs = new String[i];
					for (int t = 0; t < i; t++) {
						whereArgs[t] = mediaStoreFilePaths.get(t);
					}
					mediaStoreDeleteNum += ctx.getContentResolver().delete(ImageShrinker.IMAGE_URI, where.toString(), whereArgs);
					// This copies the unsent tail, so the do-while stops once every path has been
					// sent.
					mediaStoreFilePaths = new ArrayList<String>(mediaStoreFilePaths.subList(i, mediaStoreFilePaths.size()));
				} while (mediaStoreFilePaths.size() > 0);
			}
			catch (UnsupportedOperationException e) {
				// The provider refused the delete, so a scan request for the external storage asks
				// for a rescan instead.
				shouldSendBroadcast = true;
			}
		}
		Log.i("IS", "num of deleted mediaStore entries=" + mediaStoreDeleteNum);
		

		if (shouldSendBroadcast)
		{
			// Only the system may send ACTION_MEDIA_MOUNTED; an app asks for a scan.
			ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
		Log.i("IS", "done");
		// Only file deletions and the legacy count are returned; MediaStore row deletions are only
		// logged.
		return num;
	}

	private int deleteWithOldWay(int seconds, Context ctx) {
		// The limit is in seconds because date_added is stored in seconds. With seconds = 0, the
		// limit is now, unlike the 0 passed in the main path.
		long limit = (System.currentTimeMillis() - seconds * 1000L) / 1000;

		String dir = Environment.getExternalStorageDirectory().getPath()
				+ "/" + Constants.APPLICATION_NAME;
		int num = 0;
		try {
			num = ctx
					.getContentResolver()
					.delete(ImageShrinker.IMAGE_URI,
							"_data LIKE ?"
									+ " AND date_added < "
									+ Long.toString(limit), new String[] {dir + "/%"});
		} catch (UnsupportedOperationException e) {
			// The fallback looks only at files directly in the folder, comparing lastModified in
			// seconds with the same limit.
			File file = new File(dir);
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					if (f.isFile() && f.lastModified() / 1000 < limit) {
						f.delete();
						num++;
					}
				}
			}
			shouldSendBroadcast = true;
		}

		return num;
	}
	
	private boolean didLastDeleteWithOldWay() {
		SharedPreferences settings = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
		boolean did = settings.getBoolean("didLastDeleteWithOldWay", false);
		return did;
	}
	
	private void dontDeleteWithOldWayAnymore() {
		SharedPreferences settings = ctx.getSharedPreferences("pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("didLastDeleteWithOldWay", true);
		editor.commit();
	}

}
