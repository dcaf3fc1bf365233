/*
 * Backs the joke list for one category with an ArrayList filled through addItem, kept in insertion
 * order. addItem does not notify the list, so callers must call notifyDataSetChanged after adding.
 * Each row shows the title, the view count and an icon chosen from the item's leCoin value. Rows
 * are reused through a ViewHolder kept in the row's tag.
 */
package com.sl.hahale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sl.hahale.R;
import com.sl.hahale.bean.XiaohuaListItemValues;

import java.util.ArrayList;
import java.util.List;

/**
 * 某个类别的笑话列表界面适配器
 */
public class XiaohuaKindListAdapter extends BaseAdapter {
	private Activity ac;
	private List<XiaohuaListItemValues> values;

	static class ViewHolder {
		TextView txtv_title; // 标题
		TextView txtv_clickNum; // 查看人数
		ImageView imgv_leCoin;// 是否需要消耗乐币；乐币大于0时显示乐币图标，否则显示免费图标
	}

	public XiaohuaKindListAdapter(Activity a) {
		ac = a;
		values = new ArrayList<XiaohuaListItemValues>();
	}

	public void addItem(XiaohuaListItemValues item) {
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
		// The id is the item's position in the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// A new row is inflated without a parent; later binds read its views from the tag instead
		// of searching again.
		if (rowView == null) {
			rowView = ac.getLayoutInflater().inflate(R.layout.xiaohua_kindlist_item, null);
			holder = new ViewHolder();
			holder.txtv_title = (TextView) rowView.findViewById(R.id.txtv_title);
			holder.txtv_clickNum = (TextView) rowView.findViewById(R.id.txtv_clickNum);
			holder.imgv_leCoin = (ImageView) rowView.findViewById(R.id.imgv_leCoin);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		holder.txtv_title.setText(values.get(position).txtv_title);
		holder.txtv_clickNum.setText(values.get(position).txtv_clickNum);
		// leCoin 3 shows the coin icon, while 0 or a negative value shows the free icon; both
		// branches set an image, so a recycled row never keeps its old icon.
		if(values.get(position).leCoin>0){
			holder.imgv_leCoin.setImageResource(R.drawable.coin);
		}else{
			holder.imgv_leCoin.setImageResource(R.drawable.free);
		}
		
		return rowView;
	}
}
