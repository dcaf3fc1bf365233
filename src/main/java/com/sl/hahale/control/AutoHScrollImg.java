/*
 * Shows a set of images in a ViewFlipper and advances them on a timer. Each init_imgs overload
 * rebuilds the children from URLs or bitmaps, interrupts any running UpdateMonitor, resets index
 * to 0 and starts a new monitor thread. The monitor sleeps for the current image's time, advances
 * index with loop, then sends a message so the Handler, created on the constructing thread, calls
 * showNext there. index thus follows the displayed child, so callers can match getCurrIndex
 * against getAdUrls.
 */
package com.sl.hahale.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.sl.hahale.R;

public class AutoHScrollImg extends ViewFlipper {
	
	private Context context;
	private int total;
	private int index;	
	public Bitmap[] imgs;
	/**
	 * Display time in seconds for each image, indexed like the children; the monitor multiplies
	 * each value by 1000.
	 */
	private int[] scrollTimes = {5};
	private String[] adUrls = {"http://ads.example/"},urls = {"http://ads.example/ad0.png"};
	/** 当前的轮播线程，重新初始化或离开窗口时停止 */
	private Thread monitor;
	
	

	public AutoHScrollImg(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		setInAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_right_in));
		setOutAnimation(AnimationUtils.loadAnimation(context,
				R.anim.push_left_out));
	}
	/**
	 * Replaces only the URLs; scrollTimes and adUrls keep their earlier values.
	 */
	public void init_imgs(String[] imgsUrl){
		urls = imgsUrl;
		total = urls.length;
		this.removeAllViews();	
		for (int i = 0; i < total; i++) {
			ImageViewURL iv = new ImageViewURL(context);
			iv.startGetAdNewImg(urls[i]);
			addView(iv);
		}		
		// Each call stops the earlier monitor thread and starts again from the first image.
		if (monitor != null) monitor.interrupt();
		index = 0;
		monitor = new Thread(new UpdateMonitor());
		monitor.start();
	}
	
	public void init_imgs(String[] imgsUrl,int[] wipeTime,String[] link){
		total = imgsUrl.length;		
		adUrls = link;
		urls = imgsUrl;
		scrollTimes = wipeTime;
		this.removeAllViews();	
		for (int i = 0; i < total; i++) {
			ImageViewURL iv = new ImageViewURL(context);
			iv.startGetAdNewImg(urls[i]);
			addView(iv);
		}		
		if (monitor != null) monitor.interrupt();
		index = 0;
		monitor = new Thread(new UpdateMonitor());
		monitor.start();
	}
	
	
	/**
	 * Bitmap children have no URL, so urls keeps whatever an earlier call set.
	 */
	public void init_imgs(Bitmap[] imgs,int[]  wipeTime,String[] link){
		total = imgs.length;
		adUrls = link;
		scrollTimes = wipeTime;
		this.removeAllViews();
		for (int i = 0; i < total; i++) {
			ImageView iv = new ImageView(context);
			iv.setImageBitmap(imgs[i]);
			addView(iv);
		}
		if (monitor != null) monitor.interrupt();
		index = 0;
		monitor = new Thread(new UpdateMonitor());
		monitor.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.interrupt();
	}

	public String[] getUrls() {
		return urls;
	}
	
	public String[] getAdUrls() {
		return adUrls;
	}
	public int[] getScrollTime() {
		return scrollTimes;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			
			showNext();
		}
	};

	// advance the index, wrapping back to the first image after the last
	private void loop() {
		// With total 3, index goes 0, 1, 2, then 2 >= 2 adds -2 and it returns to 0; with total 1
		// it stays at 0.
		index += index >= total - 1 ? -(total - 1) : 1;
	}
	public int getCurrIndex() {
		return index;
	}
	private class UpdateMonitor implements Runnable {
		
		public UpdateMonitor() {
		}

		@Override
		public void run() {
			while (true) {
				try {
                    // Waits for the image now shown, before advancing. If scrollTimes is null or
                    // shorter than index, it falls back to 5 seconds. For {3, 8} the first image
                    // stays 3 s and the second 8 s.
                    if(scrollTimes!=null&&scrollTimes.length>index){
                    	Thread.sleep(scrollTimes[index]*1000);
                    }else{
                    Thread.sleep(5 * 1000);
                    }
				} catch (InterruptedException e) {
					// Interruption ends the thread, which is how init_imgs and
					// onDetachedFromWindow stop it.
					return;
				}
				loop();
				handler.sendEmptyMessage(0);
			}

		}
	}

}
