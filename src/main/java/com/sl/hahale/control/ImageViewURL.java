/*
 * An ImageView that fetches its picture through one AsyncImageLoader shared by every instance, and
 * shows the result when the loader calls back. Each start method first records the requested
 * address in img_url and then asks the loader, prefixing HttpTask.URL except for ads, whose
 * addresses are already complete.
 */
package com.sl.hahale.control;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.sl.hahale.net.AsyncImageLoader;
import com.sl.hahale.net.HttpTask;

/**
 * 从服务器加载图片的ImageView
 */
public class ImageViewURL extends ImageView {

	private static final AsyncImageLoader imageLoader = new AsyncImageLoader();

	/** 最后一次设置的图片地址 */
	public String img_url;

	/**
	 * A null drawable leaves the current picture in place.
	 */
	private final AsyncImageLoader.ImageCallback callback = new AsyncImageLoader.ImageCallback() {
		public void imageLoaded(BitmapDrawable imageDrawable) {
			if (imageDrawable != null) {
				setImageDrawable(imageDrawable);
			}
		}
	};

	public ImageViewURL(Context context) {
		super(context);
	}

	public ImageViewURL(Context context, AttributeSet attr) {
		super(context, attr);
	}

	/** 加载服务器上的图片，先查缓存 */
	public void startGetImg(String path) {
		img_url = path;
		// path is appended to HttpTask.URL with no separator added, so it must already be relative
		// to that base.
		imageLoader.loadDrawable(HttpTask.URL + path, callback);
	}

	/** 重新从服务器加载图片 */
	public void startGetNewImg(String path) {
		img_url = path;
		imageLoader.loadNewDrawable(HttpTask.URL + path, callback);
	}

	/** 加载完整地址的广告图片 */
	public void startGetAdNewImg(String url) {
		img_url = url;
		imageLoader.loadNewDrawable(url, callback);
	}
}
