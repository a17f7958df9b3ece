/*
 * A LinearLayout that takes every touch gesture away from its children and logs the coordinates of
 * down, move and up events.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class AgendaItemContainer extends LinearLayout {

	public AgendaItemContainer(Context context) {
		super(context);
	}

	public AgendaItemContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		float y = ev.getY();
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			Log.d("EasyTrack:AgendaItemContainer", "AgendaItemContainer touch down: x=" + x + " y=" + y);
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			Log.d("EasyTrack:AgendaItemContainer", "AgendaItemContainer touch move: x=" + x + " y=" + y);
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			Log.d("EasyTrack:AgendaItemContainer", "AgendaItemContainer touch up: x=" + x + " y=" + y);
		}

		// always intercept touches for this container
		return true;
	}

}
