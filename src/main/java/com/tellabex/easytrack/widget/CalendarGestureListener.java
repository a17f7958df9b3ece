/*
 * Turns drags on a CalendarView into horizontal scrolling: each scroll event clears the highlight,
 * shifts scrollOffset and requests a redraw from any thread. Every other gesture is left
 * unhandled.
 */
package com.tellabex.easytrack.widget;

import android.view.GestureDetector;
import android.view.MotionEvent;

class CalendarGestureListener implements GestureDetector.OnGestureListener
{
	final CalendarView view;

	CalendarGestureListener(CalendarView view)
	{
		this.view = view;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		return;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		this.view.highlightRect.setEmpty();
		// distanceX is the previous x minus the current x, so a drag to the right is negative and
		// raises scrollOffset.
		this.view.scrollOffset -= distanceX;
		this.view.postInvalidate();
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		return;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

}
