/*
 * Adds a pinch reading to GestureDetector. While two pointers are down, each move compares the
 * current horizontal gap between them with the previous gap. It calls onZoomIn when the gap grew
 * and onZoomOut otherwise, passing both the x and y gaps. The first move only records positions; a
 * pointer up or cancel clears them.
 */
package com.tellabex.easytrack.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Two-pointer events are handled here. Of them only the second pointer's down is passed to
 * GestureDetector, which cancels its pending taps and long press. All other events are passed on.
 */
public class ZoomGestureDetector extends GestureDetector
{
	/**
	 * Only moves that arrive after a second-pointer down are measured.
	 */
	private boolean scaling = false;
	/**
	 * -1 marks that no previous sample exists yet.
	 */
	private float lastX1 = -1, lastX2 = -1, lastY1 = -1, lastY2 = -1;

	private ZoomListener listener = null;

	public ZoomGestureDetector(ZoomListener listener)
	{
		super(listener);
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// Two-pointer events always report handled, even when no branch acts on them.
		boolean result = true;
		if (ev.getPointerCount() == 2)
		{
			int action = ev.getAction();
			// getAction keeps the pointer index bits, so a second finger arrives as
			// ACTION_POINTER_2_DOWN; plain ACTION_POINTER_DOWN matches only index zero.
			if (action == MotionEvent.ACTION_POINTER_2_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			{
				scaling = true;
				super.onTouchEvent(ev);
			} else if (action == MotionEvent.ACTION_MOVE && scaling)
			{
				float x1 = ev.getX(0);
				float y1 = ev.getY(0);
				float x2 = ev.getX(1);
				float y2 = ev.getY(1);
				if (lastX1 != -1f && lastX2 != -1f)
				{
					// Equal gaps count as zoom out. Example: a gap of 120 followed by 150 calls
					// onZoomIn(150, 120, ...).
					if ((Math.abs(x1 - x2) > Math.abs(lastX1 - lastX2)))
					{
						listener.onZoomIn(Math.abs(x1 - x2), Math.abs(lastX1 - lastX2), Math.abs(y1 - y2),
								Math.abs(lastY1 - lastY2));
					} else
					{
						listener.onZoomOut(Math.abs(x1 - x2), Math.abs(lastX1 - lastX2), Math.abs(y1 - y2),
								Math.abs(lastY1 - lastY2));
					}
				}
				lastX1 = x1;
				lastX2 = x2;
				lastY1 = y1;
				lastY2 = y2;
			} else if (action == MotionEvent.ACTION_POINTER_2_UP || action == MotionEvent.ACTION_POINTER_UP
					|| action == MotionEvent.ACTION_CANCEL)
			{
				scaling = false;
				lastX1 = -1;
				lastX2 = -1;
				lastY1 = -1;
				lastY2 = -1;
			}
		} else
		{
			result = super.onTouchEvent(ev);
		}
		return result;
	}

}
