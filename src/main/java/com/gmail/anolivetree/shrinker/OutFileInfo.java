/*
 * A mutable result for one output image: its format, encoded bytes, EXIF orientation code and
 * optional latitude and longitude.
 */
package com.gmail.anolivetree.shrinker;

import android.media.ExifInterface;

class OutFileInfo {
	public boolean isJpeg = false;
	public byte[] data = null;
	
	public int mOrientation = ExifInterface.ORIENTATION_NORMAL;
	public double[] latLon = null;
	
	public OutFileInfo() {
		
	}
}
