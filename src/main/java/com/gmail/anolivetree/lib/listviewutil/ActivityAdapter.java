/*
 * Adapts a shared List of ListItem to rows, reusing a recycled view when one is given. Each row's
 * separator also depends on the item after it, so the order of the list decides where separators
 * appear.
 */
package com.gmail.anolivetree.lib.listviewutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gmail.anolivetree.imageshrinklite.R;

import java.util.List;

/**
 * Rows of the "send to" dialog: icon and label. A separator is shown under the last app that was
 * moved to the top as recently used.
 */
public class ActivityAdapter extends BaseAdapter {
	final LayoutInflater mInflater;
	final List<ListItem> mList;

	public ActivityAdapter(Context context, List<ListItem> list) {
		mInflater = LayoutInflater.from(context);
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.activity_item, parent, false);
		ListItem item = mList.get(position);
		((ImageView) view.findViewById(R.id.image)).setImageDrawable(item.icon);
		((TextView) view.findViewById(R.id.text)).setText(item.label);
		// Only the last item of a run of moved items gets the separator. With moved flags true,
		// true, false, rows 0 and 1 are moved, but only row 1 is followed by an unmoved row, so
		// only row 1 shows it. A moved final row shows it too.
		boolean lastMoved = item.isMovedToTop
				&& (position + 1 == mList.size() || !mList.get(position + 1).isMovedToTop);
		view.findViewById(R.id.separator).setVisibility(lastMoved ? View.VISIBLE : View.GONE);
		return view;
	}
}
