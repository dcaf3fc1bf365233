/*
 * Backs a grid of avatar choices with a list of image strings supplied by the caller. The list is
 * held by reference, so changes the caller makes are what getCount and getView see. Each cell is
 * an ImageViewURL that starts loading its string every time the cell is bound.
 */
package com.sl.hahale.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.sl.hahale.R;
import com.sl.hahale.control.ImageViewURL;

import java.util.LinkedList;

/**
 * 更新头像gridview适配器
 */
public class UpdatetxGridviewitemAdapter extends BaseAdapter {

	class ViewHolder {
		ImageViewURL imageView;
	}

	private LayoutInflater mInflater;
	/**
	 * Holds only the holder of the cell currently being bound; it isn't read outside getView.
	 */
	private ViewHolder mHolder;
	private LinkedList<String> list_tx;

	public UpdatetxGridviewitemAdapter(Context context, LinkedList<String> list_tx) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list_tx = list_tx;
	}

	@Override
	public int getCount() {
		return list_tx.size();
	}

	@Override
	public Object getItem(int position) {
		return list_tx.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cells are inflated without a parent; recycled cells reuse the holder kept in their tag.
		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_selecttouxiang_griditem, null);
			mHolder.imageView = (ImageViewURL) convertView.findViewById(R.id.image_item);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// A load starts on every bind, including recycled cells scrolled back into view.
		mHolder.imageView.startGetNewImg(list_tx.get(position));
		return convertView;
	}
}
