/*
 * Wraps a Bitmap in a Drawable, choosing the helper by the SDK string: "3" builds it without
 * Resources, and any other value passes the Resources along.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class BitmapDrawableFactory {
	public static Drawable createDrawable( Resources r, Bitmap b ) {
		if( Build.VERSION.SDK.equals( "3")) {
			return BitmapDrawableFactory15.createDrawable( r, b );
		}
		else {
			return BitmapDrawableFactory16.createDrawable(r, b);
		}
	}
}
