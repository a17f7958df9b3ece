package com.tellabex.easytrack.widget;

/**
 * Holds a scroll offset together with an index and count. All three start at zero.
 */
class ScrollAnchor { 
	ScrollAnchor(TimeAxis parent) {
		axis = parent;
	}
	final TimeAxis axis;
	public float offset;
	public int index;	
	public int count;	
}
