/*
 * Drives TimeAxis scrolling from touch gestures. Drags scroll the axis directly along their
 * dominant direction. Flings are handed to the axis scroller only when one direction clearly
 * dominates. Both record scrollMode and a direction code for the axis to read.
 */
package com.tellabex.easytrack.widget;

import android.view.MotionEvent;

class TimeAxisGestureListener implements ZoomListener {

	final TimeAxis axis;
	TimeAxisGestureListener(TimeAxis axis)
	{
		super();
		this.axis = axis;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// The dominant speed must be more than twice the other. For example, vx 1000 and vy 300
		// give a ratio of about 3.3, so the fling is horizontal; equal speeds do nothing. If the
		// smaller speed is 0 the ratio is infinite and the fling proceeds, but if both are 0 the
		// ratio is NaN and it does not.
		float vx = Math.abs(velocityX);
	 	float vy = Math.abs(velocityY);
	 	float v = Math.max(vx, vy);
	 	float vt = (v==vx)?vy:vx;
	 	if(v/vt > 2)
	 	{
	 		axis.scrollMode = 2;
	 		if(v==vx)
	 		{
				if(velocityX<0)
				{
					// Horizontal flings keep X within 400 pixels on the fling's side and pin Y at
					// 0. Vertical flings do the reverse with an 800-pixel range.
					axis.scroller.fling(0,0, (int)velocityX, (int)velocityY, -400, 0, 0, 0,  
							TimeAxis.overflingDistance, TimeAxis.overflingDistance);
					axis.scrollDirection = 1;			
				}
				else
				{
					axis.scroller.fling(0,0, (int)velocityX, (int)velocityY, 0, 400, 0, 0, 
							TimeAxis.overflingDistance, TimeAxis.overflingDistance);
					axis.scrollDirection = 2;			
				}
	 		}
	 		else
	 		{
	 			if(velocityY<0)
				{
					axis.scrollDirection = 3;
					axis.scroller.fling(0,0, (int)velocityX, (int)velocityY, 0, 0, -800, 0, 0,
							0);
				}
				else
				{
					axis.scrollDirection = 4;
					axis.scroller.fling(0,0, (int)velocityX, (int)velocityY, 0, 0, 0, 800,
							0, 0);			
				}
	 		}
	 		axis.postInvalidate();
	 	}
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		axis.scrollMode = 1;
		if(Math.abs(distanceX)>Math.abs(distanceY))
		{
			// The direction codes match onFling: 1 is leftward, 2 rightward, 3 upward and 4
			// downward. The distances are negated so the content follows the finger.
			axis.scrollDirection = distanceX>0?1:2;	

			axis.scrollByX(-distanceX);
		}
		else
		{
			axis.scrollDirection = distanceY<0?4:3;			

			axis.scrollByY(-distanceY);
		}
		return true;
	}

	
	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onZoomIn(float xSpan, float lastXSpan, float ySpan, float lastYSpan) {
		
	}

	@Override
	public void onZoomOut(float xSpan, float lastXSpan, float ySpan, float lastYSpan) {
		
	}
	
}
