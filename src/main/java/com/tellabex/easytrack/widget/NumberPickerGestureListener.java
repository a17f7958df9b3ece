/*
 * Turns vertical drags and flings into offset changes on a SimpleNumberPicker's items, recycling
 * items so the set stays the same size. When one item scrolls past an edge it is removed, and a
 * new one with the next or previous value appears at the opposite end. Values wrap between
 * firstValue and lastValue, and picker.number is updated to match.
 */
package com.tellabex.easytrack.widget;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class NumberPickerGestureListener implements GestureDetector.OnGestureListener {

	final SimpleNumberPicker picker;
	NumberPickerGestureListener(SimpleNumberPicker picker)
	{
		super();
		this.picker = picker;
	}

	public boolean onDown(MotionEvent e) {
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		Log.d("EasyTrack:SimpleNumberPicker", "onFling: " +  velocityY);
		// A fling runs n-1 shifts of 50 pixels. For example, velocityY 350 gives n = 3, so there
		// are two shifts of -50 each, which moves every item down by 100 in total. Flings below
		// 200 pixels per second shift nothing.
		int n = Math.abs((int)(velocityY/100));
		
		if(velocityY >0){
			for(int i=1;i<n;++i)
				shiftItems(- 50);
		}else{
			for(int i=1;i<n;++i)
				shiftItems( 50);
		}
		
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Scroll distance is the previous touch point minus the current one, so subtracting it
		// from the offsets moves items with the finger.
		shiftItems(distanceY);
		picker.postInvalidate();
		return true;
	}

	private void shiftItems(float distanceY){

		PickerItem item = null;
		for(int i=0; i<picker.items.size(); ++i)
		{
			item = picker.items.get(i);
			item.offset -= distanceY;
		}
		// The spacing between items is a third of the picker's height.
		int maxTextHeight = (picker.bottom - picker.top)/3;
		Log.d("EasyTrack:SimpleNumberPicker", "di.my = " + item.offset + " mBottom = " + picker.bottom + " topMargin=" + 30);
		
		if(item == null)
			return;
		
		// first item scrolled out at the top: append the next value at the bottom
		if(picker.top > picker.items.get(0).offset + picker.lineHeight)
		{
			picker.items.remove(0);
			PickerItem newItem = new PickerItem(picker);
			PickerItem lastItem = picker.items.get(picker.items.size()-1);
			
			int value = Integer.parseInt(lastItem.text);
			// If the last value is below lastValue it is incremented. Otherwise it wraps: with a
			// range of 0 to 9 and a last item of "9", the new item reads "0".
			if(value < picker.lastValue)
			{
				value++;
				newItem.text = Integer.toString(value);
				picker.number++;
				if(picker.number>picker.lastValue)
					picker.number = picker.firstValue;
			}
			else
			{
				newItem.text = Integer.toString(picker.firstValue);
				picker.number = picker.lastValue;
			}
			
			newItem.offset = lastItem.offset + maxTextHeight;
			
			picker.items.add(newItem);
		}
		// last item scrolled out at the bottom: prepend the previous value at the top
		else if(picker.bottom < 30 + item.offset)
		{
			Log.d("EasyTrack:SimpleNumberPicker","di.my = " + item.offset + " mBottom = " + picker.bottom);
			PickerItem newItem = new PickerItem(picker);
			picker.items.add(0, newItem);
			picker.items.remove(picker.items.size()-1);
			// After the insert at index 0, the previous first item sits at index 1, and the new
			// value is derived from it.
			PickerItem formerFirst = picker.items.get(1);
			
			int value = Integer.parseInt(formerFirst.text);
			if(value > picker.firstValue)
			{
				value--;
				newItem.text = Integer.toString(value);
				picker.number--;
				if(picker.number<picker.firstValue)
					picker.number = picker.lastValue;
			}
			else
			{
				newItem.text = Integer.toString(picker.lastValue);
				picker.number = picker.firstValue;
			}
			
			newItem.offset = formerFirst.offset - maxTextHeight;
		}
	}
	
	
	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
}
