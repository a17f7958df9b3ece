package com.tellabex.easytrack.widget;

/**
 * Holds the top y of the visible rows together with the first and last row. All three start at
 * zero.
 */
class ScrollAnchor { 
	ScrollAnchor(TimeAxis parent) {
		axis = parent;
	}
	final TimeAxis axis;
	public float top;
	public int firstRow;	
	public int lastRow;	
}
