/*
 * Cycles a TextView through an array of strings, each paired by position with a link in url_link.
 * One updateThread posts mUpdateResults to a Handler every 3 seconds; each post bumps the time
 * counter, and init_txt_vscroll changes the text, with the out animation, only on ticks divisible
 * by ShowIn. init must run before the first tick, since the tick logic reads txt_vscroll_strs.
 */
package com.sl.hahale.control;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.sl.hahale.R;

public class VerticalScrollTextView extends TextView {
	
	private String[] txt_vscroll_strs ;
	private static final int ShowIn = 7;
	private int time = 1;
	private int index = 0;
	private Animation animOut ;
    private String[] url_link;
	/** 滚动线程，只启动一个，离开窗口时停止 */
	private Thread updater;
	public VerticalScrollTextView(Context context) {
		super(context);
		animOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_animation); 
	}
	public VerticalScrollTextView(Context context, AttributeSet attr) {
		super(context, attr);
		animOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_animation);
	}
	public VerticalScrollTextView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		animOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_animation);
	}
	
	public void init(String[] strs) {
		this.txt_vscroll_strs = strs;
		this.setText(txt_vscroll_strs[index]);
		// Only the first init starts the thread; later calls swap in new strings and show the
		// current index at once.
		if (updater == null) {
			updater = new Thread(new updateThread());
			updater.start();
		}
		
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (updater != null) updater.interrupt();
	}
	public void init_link(String[] links) {
		this.url_link = links;
	}
	Handler mHandler = new Handler();
	Runnable mUpdateResults = new Runnable() {
	      public void run() {
	    	  // count ticks, wrapping to 1 instead of overflowing
	    	  time += time==Integer.MAX_VALUE?Integer.MIN_VALUE+1:1;
	    
	    	  init_txt_vscroll();
	      }
	  };
	class updateThread implements Runnable {
		   /** 每次滚动的间隔（毫秒） */
		   long period = 3000;
		   
		   public void run() {
		    while(true) {
		      mHandler.post(mUpdateResults);
		      try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
		    }
		   }
		  }
	private void init_txt_vscroll(){
	    // time starts at 1 and the first post makes it 2, so the first change comes on the sixth
	    // post (at 15 s), and later ones every 7 posts, 21 s apart.
	    if(time%ShowIn == 0){
		// Wraps to 0 after the last string: with 3 strings index runs 0, 1, 2, 0.
		index = index+(index<txt_vscroll_strs.length-1?1:(-(txt_vscroll_strs.length-1)));
		this.setText(txt_vscroll_strs[index]);
		startAnimation(animOut); 
	    }
	}
	public String getClickLink(){
		return url_link[index];
	}
	
}
