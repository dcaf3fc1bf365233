/*
 * Backs a friend list with a LinkedList of FriendItem kept in insertion order. addItem and clear
 * change the data but don't notify the list, so callers must call notifyDataSetChanged. getView
 * reuses recycled rows through a ViewHolder stored in the row's tag. It fills each row's avatar,
 * user name, age and save-count views from the item at that position.
 */
package com.sl.hahale.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sl.hahale.R;
import com.sl.hahale.bean.FriendItem;
import com.sl.hahale.control.ImageViewURL;

import java.util.LinkedList;

/**
 * 好友列表适配器
 */
public class FriendAdapter extends BaseAdapter {
	private Activity ac;
	private LinkedList<FriendItem> values;

	static class ViewHolder {
		ImageViewURL imgv_head; // 头像
		TextView txtv_userName; // 用户名
		TextView txtv_leAge; // 乐龄
		TextView txtv_saveNum;
	}

	public FriendAdapter(Activity a) {
		ac = a;
		values = new LinkedList<FriendItem>();
	}

	public void addItem(FriendItem item) {
		values.add(item);
	}

	@Override
	public int getCount() {
		return values.size();
	}

	public void clear() {
		values.clear();
	}

	@Override
	public Object getItem(int position) {
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change if items are inserted before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder;
		// A new row is inflated without a parent, and its child views are found once and cached in
		// the tag.
		if (rowView == null) {
			rowView = ac.getLayoutInflater().inflate(R.layout.friend_item, null);
			holder = new ViewHolder();
			holder.imgv_head = (ImageViewURL) rowView.findViewById(R.id.imgv_head);
			holder.txtv_userName = (TextView) rowView.findViewById(R.id.txtv_userName);
			holder.txtv_leAge = (TextView) rowView.findViewById(R.id.txtv_leAge);
			holder.txtv_saveNum = (TextView) rowView.findViewById(R.id.txtv_saveNum);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		
		String imgHead = values.get(position).imgHead;
		// The name "head.png" skips the image fetch; every other value starts a load into the
		// avatar view.
		if(!imgHead.equals("head.png")){
			holder.imgv_head.startGetNewImg(imgHead);
		}
		holder.txtv_userName.setText(values.get(position).userName);
		holder.txtv_leAge.setText(values.get(position).leAge);
		holder.txtv_saveNum.setText(values.get(position).saveNum);
		return rowView;
	}
}
