/*
 * Builds a BitmapDrawable from both Resources and bitmap, so the drawable takes its density from
 * those resources.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapDrawableFactory16 {
	public static Drawable createDrawable( Resources r, Bitmap b ) {
		return new BitmapDrawable( r, b );
	}
}
