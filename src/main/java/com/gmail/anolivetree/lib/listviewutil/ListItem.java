/*
 * Holds what a list row and a launch intent need for one app. The public constructor fills it from
 * a resolved activity, while the two factories build items that carry only launch data or only
 * display data.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * One app in a list of activities that take an intent. mIntentType tells ShareIntent how to build
 * the intent that launches it (1: SEND, 2: SEND_MULTIPLE, 3 and 5: SEND_MSG, 4: SEND with file
 * paths).
 */
public class ListItem {
	/** Side in pixels of the icons shown in the lists, so every row lines up. */
	static final int ICON_SIZE = 48;

	public String packageName;
	public String className;
	public CharSequence label;
	public Drawable icon;
	public int mIntentType;
	/** Set by ShareIntent when the app was moved to the top as recently used. */
	public boolean isMovedToTop = false;

	/**
	 * Private so that items are built only through the constructor or the two factories.
	 */
	private ListItem() {
	}

	/**
	 * Label and icon come from the ResolveInfo. The icon is drawn at ICON_SIZE; res gives its
	 * density and may be null.
	 */
	public ListItem(PackageManager pm, ResolveInfo ri, Resources res, int intentType) {
		packageName = ri.activityInfo.packageName;
		className = ri.activityInfo.name;
		label = ri.loadLabel(pm);
		mIntentType = intentType;

		// Drawing onto a fresh ICON_SIZE bitmap rescales an icon of any size to 48 by 48 pixels. A
		// null icon leaves the field null, and ActivityAdapterSmall then hides the image.
		Drawable d = ri.loadIcon(pm);
		if (d != null) {
			Bitmap b = Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, ICON_SIZE, ICON_SIZE);
			d.draw(new Canvas(b));
			icon = BitmapDrawableFactory.createDrawable(res, b);
		}
	}

	/**
	 * Just what an intent needs to start the app: no label and no icon.
	 */
	public static ListItem newMinimumItemForStartActivity(String packageName, String className, int intentType) {
		ListItem item = new ListItem();
		item.packageName = packageName;
		item.className = className;
		item.mIntentType = intentType;
		return item;
	}

	/**
	 * A row that stands for no app, such as "ask always".
	 */
	public static ListItem newEmptyItem(Drawable icon, CharSequence label) {
		// packageName, className and mIntentType stay unset, so this row names no component to
		// start.
		ListItem item = new ListItem();
		item.icon = icon;
		item.label = label;
		return item;
	}
}
