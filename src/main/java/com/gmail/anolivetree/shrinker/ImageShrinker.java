/*
 * Drives a batch shrink. shrink() sizes a thread pool from memory and cores, then starts a
 * background thread. Its run() probes each URI with ImageInfo and passes it to GenericShrinker,
 * while probe failures go straight to the listener. Static helpers choose an output name, write
 * the bytes, and register the new file in MediaStore and ImageDb. cleanup() stops the loop and
 * shuts the pool.
 */
package com.gmail.anolivetree.shrinker;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.gmail.anolivetree.db.ImageDb;
import com.gmail.anolivetree.lib.IMLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageShrinker implements Runnable {

	public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	
	Context ctx;
	
	volatile GenericShrinker genericShrinker;
	
	volatile boolean stopped = false;

	volatile ImageShrinkerListener listener = null;

	volatile int numThreads;	
	/**
	 * Shared static digit appended to generated names. It cycles 0 to 9 in makeFileName without
	 * synchronization.
	 */
	static long uniqCnt = 0;

	List<Uri> uriList = null;
	volatile ShrinkOption option = null;

	volatile Thread thread = null;

	private ImageShrinker() {
	}

	public static ImageShrinker shrink(ContentResolver cr, Context ctx, ArrayList<Uri> uriList,
			ShrinkOption option, ImageShrinkerListener listener) {
		
		ImageShrinker me = new ImageShrinker();
		
		me.ctx = ctx;
		me.uriList = Collections.synchronizedList(uriList);
		me.option = option;
		me.listener = listener;
		me.numThreads = calcNumOfThreadsToLaunch(ctx, option);
		// The pool never has more threads than images, e.g. 4 and 2 URIs gives 2. uriList must be
		// non-empty, because a size of 0 makes numThreads 0 and newFixedThreadPool rejects that.
		me.numThreads = Math.min(me.numThreads, uriList.size());
		me.genericShrinker = new GenericShrinker(ctx, me.numThreads);
		me.stopped = false;

		me.thread = new Thread(me);
		me.thread.start();

		return me;
	}

	public void cleanup() {
		stopped = true;
		genericShrinker.cleanup();
	}
	
	@Override
	public void run() {
		ContentResolver cr = ctx.getContentResolver();

		// stopped is checked once per image, so cleanup() takes effect after the current
		// newImageInfo call. newImageInfo throws when a URI cannot be opened; that image is
		// reported as failed and the rest go on.
		for (int i = 0; i < uriList.size() && !stopped; i++) {
			Uri uri = uriList.get(i);
			IMLog.add("ImageShrinker. i=" + i +" uri=" + uri.toString());
			ImageInfo imageInfo;
			try {
				imageInfo = ImageInfo.newImageInfo(cr, uri);
			} catch (RuntimeException e) {
				listener.onShrinkResult(i, uri, null, true, 0);
				continue;
			}
			genericShrinker.shrink(cr, i, uri, imageInfo, option, listener);
		}

	}

	/**
	 * Returns the smaller of the core count and the number of per-image buffers that fit in the
	 * large memory class minus 10 MB, with a floor of 1.
	 */
	public static int calcNumOfThreadsToLaunch(Context ctx, ShrinkOption option) {
		int num_cores = Runtime.getRuntime().availableProcessors();
		ActivityManager activity = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		int arrayLengthOneImageOccupied = option.maxh * option.maxw * 4;
		int max_mem = 1;

		// get available memory
		try {
			// getLargeMemoryClass (in megabytes) is called by reflection. If the call fails, the
			// method returns 1 thread at once.
			max_mem = (Integer) activity.getClass()
					.getMethod("getLargeMemoryClass").invoke(activity);
		} catch (Exception e) {
			return max_mem;
		}

		// Each image is estimated at five times width*height*4 bytes. For 2048x2048 that is
		// 83,886,080 bytes, or 80 MB, so a 512 MB class gives (512-10)/80 = 6 threads before the
		// core limit.
		int memOneImageOccupied_mega = ((arrayLengthOneImageOccupied * 4) + arrayLengthOneImageOccupied)
				/ 1024 / 1024;
		if (memOneImageOccupied_mega == 0) {
			memOneImageOccupied_mega = 1;
		}

		int num_by_memory = (max_mem - 10) / memOneImageOccupied_mega;

		int num_by_core = num_cores;

		max_mem = Math.min(num_by_memory, num_by_core);
		if (max_mem < 1) {
			max_mem = 1;
		}

		return max_mem;
	}

	/**
	 * Inserts a MediaStore row describing newfile. Only when that insert returns a URI is the
	 * original-to-new mapping recorded in ImageDb. Returns the new URI, or null.
	 */
	public static Uri registerImageToDb(Context ctx, ContentResolver cr,
			Uri org_uri, String title, File newfile, long date_taken, OutFileInfo ofi) {

		ContentValues values = new ContentValues(8);
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DISPLAY_NAME, newfile.getName());
		values.put(MediaStore.Images.Media.DATE_TAKEN, date_taken);
		// DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, hence the /1000.
		values.put(MediaStore.Images.Media.DATE_MODIFIED, date_taken / 1000);
		if (ofi.isJpeg) {
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");			
		} else {
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		}
		values.put(MediaStore.Images.Media.SIZE, newfile.length());
		values.put(MediaStore.Images.Media.DATA, newfile.getPath());
		
		int degree = 0;
		switch (ofi.mOrientation) {
		case ExifInterface.ORIENTATION_NORMAL:
		default:
			degree = 0;
			break;
		case ExifInterface.ORIENTATION_ROTATE_90:
			degree = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			degree = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			degree = 270;
			break;
		}
		
		values.put(MediaStore.Images.ImageColumns.ORIENTATION, degree);
		
		if (ofi.latLon != null) {
			values.put(MediaStore.Images.Media.LATITUDE, ofi.latLon[0]);
			values.put(MediaStore.Images.Media.LONGITUDE, ofi.latLon[1]);
		}
		
		Uri newuri = cr.insert(IMAGE_URI, values);
		
		if (newuri != null) {
			ImageDb.insert(ctx, org_uri, newuri, newfile.getParent(), newfile.getPath());
		}

		return newuri;
	}
	
	/**
	 * Returns a bare name with extension for a file in outputPathStr. STRICT falls through into
	 * KEEP_ORIGINAL, allowing overwrite and keeping ".jpeg". KEEP_ORIGINAL falls through to the
	 * numeric name when the stored name has no dot after its last slash.
	 */
	public static String makeFileName(ImageInfo iinfo, int fileNameType, OutFileInfo ofi,
			long dateTaken, String outputPathStr) {
		String fileName;
		String ext_str;
		boolean overwrite = false;
		boolean keepJpegExt = false;

		switch (fileNameType) {
		case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL_STRICT:
			overwrite = true;
			keepJpegExt = true;
		case ShrinkOption.FILENAME_TYPE_KEEP_ORIGINAL:
			String name = iinfo.name();
			int pos_slash = name.lastIndexOf("/");
			int pos_dot = name.lastIndexOf(".");
			if (pos_slash != -1 && pos_dot != -1 && pos_slash < pos_dot) {
				fileName = name.substring(pos_slash + 1, pos_dot);
				String nameExt = name.substring(pos_dot);
				if (ofi.isJpeg) {
					if (iinfo.imageType() == ImageInfo.ImageType.IMAGE_JPS) {
						ext_str = ".jps";			
					} else {
						ext_str = ".jpg";						
					}
					if (keepJpegExt && nameExt.equals(".jpeg")) {
						ext_str = ".jpeg";
					}
				} else {
					ext_str = ".png";						
				}
				
				break;
			}
		case ShrinkOption.FILENAME_TYPE_UNIQDIGIT:
		default:
			// The name is the date plus one cycling digit, e.g. dateTaken 1000 and uniqCnt 3 give
			// "10003". Repeats after ten calls are left to the exists check below.
			fileName = String.format("%d%d", dateTaken, uniqCnt);
			uniqCnt = (uniqCnt + 1) % 10;
			if (ofi.isJpeg) {
				if (iinfo.imageType() == ImageInfo.ImageType.IMAGE_JPS) {
					ext_str = ".jps";
				} else {
					ext_str = ".jpg";
				}
			} else {
				ext_str = ".png";
			}
			break;
		}
		
		{
			File file = new File(outputPathStr, fileName + ext_str);
			// On a clash, createTempFile reserves a unique name, which is then deleted so
			// writeToFile can create it. createTempFile needs a prefix of at least 3 characters,
			// hence the padding.
			if (file.exists() && !overwrite) {
				String prefix = fileName + "-";
				if (prefix.length() < 3) {
					prefix = prefix + "00";
				}
				try {
					File tempfile = File.createTempFile(prefix, ext_str, file.getParentFile());
					tempfile.delete();
					fileName = tempfile.getName();
				} catch (IOException e) {
					// If no temp name can be made, the clashing name is returned and writeToFile
					// replaces that file.
					fileName = fileName + ext_str;
				}
			} else {
				fileName = fileName + ext_str;
			}
		}
		
	    
		return fileName;
	}

	/**
	 * Creates dir if needed, replaces any existing file along with its MediaStore row, then writes
	 * all of outputData. The log string records which steps ran and goes into the exception
	 * message.
	 */
	public static File writeToFile(ContentResolver cr, 
			String dir, String newfilename, byte[] outputData) {
		FileOutputStream output = null;
		String log = "";

		try {
			log = log + "1";
			File newfile;
			File outDir = new File(dir);
			log = log + "2";
			if (!outDir.exists()) {
				log = log + "3";
				if (outDir.mkdirs()) {
					log = log + "4";
				} else {
					log = log + "5";
				}
			} else {
				if (outDir.isAbsolute()) {
					log = log + "A";
				}
				if (outDir.isDirectory()) {
					log = log + "D";					
				}
				if (outDir.isFile()) {
					log = log + "F";					
				}
				if (outDir.isHidden()) {
					log = log + "H";					
				}
			}
			log = log + "|";
			
			newfile = new File(dir, newfilename);

			if (newfile.exists()) {
				newfile.delete();

				cr.delete(
						IMAGE_URI,
						MediaStore.Images.Media.DATA + "=?",
						new String[] { newfile.getPath() });
			}

			log = log + "7";
			if (newfile.createNewFile()) {
				log = log + "8";
			} else {
				log = log + "0";
				return newfile;
			}
			
			output = new FileOutputStream(newfile);
			log = log + "9";
			output.write(outputData);
			return newfile;
		} catch (FileNotFoundException e) {
			throw new RuntimeException("file not found in writeToFile()" + log, e);
		} catch (IOException e) {
			throw new RuntimeException("IO Exception in writeToFile()" + log, e);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (Throwable t) {
					throw new RuntimeException("cannot close output stream", t);
				}
			}
		}
	}	

	/**
	 * run() calls this on the probe thread for images that fail to open. The same listener is also
	 * passed to every ShrinkWork.
	 */
	public interface ImageShrinkerListener {
		public abstract void onShrinkResult(int index, Uri uri, Uri outUri, boolean isJpeg, long shrinkedByteSize);
	}

}
