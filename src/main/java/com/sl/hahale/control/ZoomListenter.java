/*
 * Scales a TextView's text with a two-finger pinch: the finger spacing and text size are saved
 * when the second finger lands, and every move sets the size to the saved size times the current
 * spacing over the saved spacing.
 */
package com.sl.hahale.control;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 两指缩放文字大小
 */
public class ZoomListenter implements View.OnTouchListener {

	private float startDistance;
	private float startTextSize;

	public boolean onTouch(View v, MotionEvent event) {
		// Any gesture with another finger count returns false, so the view handles it normally.
		if (event.getPointerCount() != 2) {
			return false;
		}
		// The listener must be attached to a TextView; any other view fails this cast.
		TextView txtv = (TextView) v;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			startDistance = distance(event);
			startTextSize = txtv.getTextSize();
			break;
		case MotionEvent.ACTION_MOVE:
			// Guards the division when both fingers touched at the same point. Example: saved size
			// 30 px at spacing 100 px, fingers now 150 px apart, so the size becomes 45 px.
			if (startDistance > 0) {
				txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize
						* distance(event) / startDistance);
			}
			break;
		default:
			break;
		}
		return true;
	}

	private float distance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
