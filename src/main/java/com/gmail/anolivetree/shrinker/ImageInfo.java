/*
 * Probes an image behind a content URI without decoding its pixels. A bounds-only decode gives
 * width, height and MIME type. A MediaStore lookup gives the file path used as the name. The MIME
 * type and name then pick an ImageType, and for JPEG or JPS the EXIF is read from a second stream.
 * Instances come only from newImageInfo and are read-only afterwards.
 */
package com.gmail.anolivetree.shrinker;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.gmail.anolivetree.lib.IMLog;
import com.gmail.anolivetree.lib.exif.ExifReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageInfo {
	public enum ImageType {IMAGE_JPEG, IMAGE_JPS, IMAGE_PNG_LIKE, IMAGE_OTHER};
	
	private int w = 0;
	private int h = 0;
	private String name = null;
	private ImageType imageType;
	private ExifReader exif = null;
	
	private ImageInfo() {
	}
	
	public static ImageInfo newImageInfo(ContentResolver cr, Uri uri) {
		InputStream photoStream;
		
		try {
			photoStream = cr.openInputStream(uri);
		} catch (FileNotFoundException e) {
			// for debug
			Cursor cursor = null;
			// This block only logs the storage state and the stored file path for diagnosis and
			// swallows its own errors. The original open failure is then rethrown as a
			// RuntimeException, which ImageShrinker.run catches.
			try {
				String state = Environment.getExternalStorageState();
				
				IMLog.add("Media: " + state);
				
				String []colums = {MediaStore.Images.Media.DATA };
				
				cursor = cr.query(uri, colums, null,null,null);
				if(cursor != null) {
					cursor.moveToFirst();
		
					String filename = cursor.getString(0);
					IMLog.add("filename: " + filename);
					
					File f = new File(filename);
		        	if (f.exists()) {
		        		IMLog.add("exist: yes. len=" + f.length() + ". try to open input stream");
		        		new FileInputStream(filename).close();
		        		IMLog.add("inputstream OK.");
		        	} else {
		        		IMLog.add("exist: no");
		        	}
				}

			} catch (Exception e2) {
				
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			
			throw new RuntimeException(e);
		}

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth, outHeight and outMimeType without allocating a
		// bitmap. If the data cannot be decoded, the MIME type stays null and the type becomes
		// IMAGE_OTHER.
		opt.inJustDecodeBounds = true;
		opt.inSampleSize = 1;
		
		BitmapFactory.decodeStream(photoStream, null, opt);
		
		try {
			photoStream.close();
		} catch (IOException e) {
		}
		
		ImageInfo i = new ImageInfo();
		
		i.w = opt.outWidth;
		i.h = opt.outHeight;
		
		Cursor c = cr.query(uri, 
				new String[] {  MediaStore.Images.Media.DATA }, null, null, null);
		if(c != null) {
			int col = c.getColumnIndex(MediaStore.Images.Media.DATA);
			if (c.moveToFirst() && col != -1) {
				i.name = c.getString(col);
			}
			c.close();
		}
		
		// Falls back to the URI string when no DATA path is found (no row or no DATA column, as
		// another app's file provider answers), so name() is not null after this.
		if (i.name == null) {
			i.name = uri.toString();
		}
		
		// get image type
		if (opt.outMimeType == null) {
			i.imageType = ImageType.IMAGE_OTHER;
		} else if (opt.outMimeType.equals("image/png")
				|| opt.outMimeType.equals("image/gif")) {
			i.imageType = ImageType.IMAGE_PNG_LIKE;
		} else if (opt.outMimeType.equals("image/jpeg")) {
			// JPS is recognized by file extension after lower-casing, so a name ending in ".JPS"
			// matches. The same test applies when the name fell back to the URI string.
			if (i.name.toLowerCase().endsWith(".jps")) {
				i.imageType = ImageType.IMAGE_JPS;
			} else {
				i.imageType = ImageType.IMAGE_JPEG;
			}
		} else if (opt.outMimeType.equals("image/x-jps")) {
			i.imageType = ImageType.IMAGE_JPS;
		} else {
			i.imageType = ImageType.IMAGE_OTHER;
		}

		i.exif = null;
		if (i.imageType == ImageInfo.ImageType.IMAGE_JPEG || i.imageType == ImageInfo.ImageType.IMAGE_JPS) {
			InputStream is = null;
			// The stream is reopened because the first one was consumed by the bounds decode. Any
			// EXIF failure leaves exif null instead of failing the whole probe.
			try {
			    is = cr.openInputStream(uri);
				i.exif = new ExifReader(is);
				
			} catch (Exception e) {
				
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return i;
	}
	

	public int w() { return w;}
	public int h() { return h;}
	public String name() { return name;}
	public ImageType imageType() { return imageType;}
	public ExifReader exif() { return exif;}
}
