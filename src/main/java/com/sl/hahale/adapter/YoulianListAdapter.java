/*
 * Backs a ListView of friend links: items are appended one at a time with addItem, and each row
 * shows only the item's title. getView reuses recycled rows through a ViewHolder kept in the row's
 * tag, so findViewById runs once per inflated row rather than on every scroll.
 */
package com.sl.hahale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.hahale.R;
import com.sl.hahale.bean.YoulianListItemValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 友链列表适配器
 */
public class YoulianListAdapter extends BaseAdapter {
	private Activity ac;
	private List<YoulianListItemValues> values;

	static class ViewHolder {
		TextView txtv_title; // 标题
	}

	public YoulianListAdapter(Activity a) {
		ac = a;
		values = new ArrayList<YoulianListItemValues>();
	}

	/**
	 * BaseAdapter doesn't refresh by itself, so callers must call notifyDataSetChanged after
	 * adding for the list to show the new row.
	 */
	public void addItem(YoulianListItemValues item) {
		values.add(item);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so an item's id would change if earlier items were ever removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// A null convertView means no recycled row is available; otherwise its tag already holds
		// the holder set when it was first inflated.
		if (rowView == null) {
			rowView = ac.getLayoutInflater().inflate(R.layout.youlian_item, null);
			holder = new ViewHolder();
			holder.txtv_title = (TextView) rowView.findViewById(R.id.txtv_title);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		holder.txtv_title.setText(values.get(position).title);
		return rowView;
	}
}
