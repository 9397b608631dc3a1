/*
 * Binds rows the same way as ActivityAdapter, but uses the smaller row layout, whose label view
 * has its own id.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.anolivetree.imageshrinklite.R;

import java.util.List;

/**
 * Spinner rows of the default-app settings: icon and label. A row without an icon, such as
 * "ask always", shows its label alone.
 */
public class ActivityAdapterSmall extends ActivityAdapter {

	public ActivityAdapterSmall(Context context, List<ListItem> list) {
		super(context, list);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.activity_item_small, parent, false);
		ListItem item = mList.get(position);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		image.setImageDrawable(item.icon);
		// Visibility is set on every bind, not only hidden, because a recycled view may come from
		// a row that had an icon or from one that lacked it.
		image.setVisibility(item.icon != null ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.list_text)).setText(item.label);
		return view;
	}
}
