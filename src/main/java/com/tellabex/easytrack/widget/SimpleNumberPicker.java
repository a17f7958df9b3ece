/*
 * A vertical picker that draws each item's text at its stored y offset and passes touches to a
 * GestureDetector using NumberPickerGestureListener. On every release, the items snap back to rows
 * one third of the view height apart, and the listener receives the current number as a decimal
 * string. Bounds come from onLayout and are reused by onTouchEvent.
 */
package com.tellabex.easytrack.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * A simple number picker enabling scrolling touch gesture.
 */
public class SimpleNumberPicker extends View{

	private Paint paint = new Paint();
	
	/**
	 * Copied from onLayout in parent coordinates; bottom minus top is the view height that sets
	 * the row spacing.
	 */
	int top;
	int bottom;
	private int left;
	private int right;
	
	/**
	 * onDraw draws nothing while lastValue is below firstValue, which is the case at the defaults
	 * 0 and -1.
	 */
	int firstValue = 0;
	int lastValue = -1;
	int number = 0;
	int lineHeight = 0;
	
	private OnValueSelectedListener changeListener = null;
	
	ArrayList<PickerItem> items = new ArrayList<PickerItem>();
	
	private GestureDetector.OnGestureListener gestureListener = new NumberPickerGestureListener(this);
	private GestureDetector gestureDetector;
	
	private Context context;
	
	public SimpleNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPicker();
	}

	public SimpleNumberPicker(Context context) {
		super(context);
		this.context = context;
		initPicker();
	}
	
	private void initPicker() {
		gestureDetector = new GestureDetector(context, gestureListener);
		paint.setTextSize(30);
		
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Height from the font's top to its descent at text size 30, rounded up, plus 2 px.
		lineHeight = (int)Math.ceil(fm.descent - fm.top) + 2;
	}
	
	public int getNumber() {
		return number;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(0xFF0080FF);
		Log.d("EasyTrack:SimpleNumberPicker","When onDraw, mLeft = "+left+", mRight = "+right+", mTop = "+top+", mBottom = "+bottom);
		if (lastValue < firstValue) {
			return ;
		}
		int color = 0x7F0080FF;
		// The alpha byte alternates between 127 and 255: the first item is drawn at 0x7F, the
		// second opaque, the third at 0x7F again, and so on.
		int offset = 127;
		
		for (int i = 0; i < items.size(); i++) {
			PickerItem p = items.get(i);
			paint.setColor(color);
			canvas.drawText(p.text, 10, p.offset, paint);
			
			if (offset < 0xFF) {
				offset += 128;
			} else if (offset == 0xFF) {
				offset -= 128; 
			}
			color = (offset << 24) | (color & 0xFFFFFF);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		
		// Items are placed on baselines i*delta+30; for a 300 px tall view that gives 30, 130, 230
		// and 330.
		int delta = (this.bottom - this.top) / 3;
		
		Log.d("EasyTrack:SimpleNumberPicker","When onLayout, mLeft = "+this.left+", mRight = "+this.right+", mTop = "+this.top+", mBottom = "+this.bottom);
		
		for (int i = 0; i < items.size(); i++) {
			PickerItem p = items.get(i);
			p.offset = i * delta + 30;
		}
		
		postInvalidate();
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		gestureDetector.onTouchEvent(event);
		
		//在滑动后松开手则自动调整位置
		if (event.getAction() == MotionEvent.ACTION_UP) {
			
			// Set all items to normal layout together
			int delta = (bottom - top) / 3;
			
			for (int i = 0; i < items.size(); i++) {
				PickerItem p = items.get(i);
				p.offset = i * delta + 30;
			}
			postInvalidate();
			
			if (changeListener != null) {
				// The listener is called on every ACTION_UP, even without any movement.
				changeListener.onValueSelected(Integer.toString(number));
			}
			
			return true;
		}
		// Every event is consumed, so the gesture detector keeps receiving the full touch
		// sequence.
		return true;
	}
	
	public void setOnChangeListener(OnValueSelectedListener onChangeListener) {
		this.changeListener = onChangeListener;
	}
	
}
