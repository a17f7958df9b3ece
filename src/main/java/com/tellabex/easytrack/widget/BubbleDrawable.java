/*
 * A ShapeDrawable that also holds its TimeAxis; BubblePathPainter builds one as the axis's popup
 * background.
 */
package com.tellabex.easytrack.widget;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

class BubbleDrawable extends ShapeDrawable {
	public BubbleDrawable(TimeAxis parent, Shape s) {
		super(s);
		axis = parent;
	}
	
	final TimeAxis axis;
}
