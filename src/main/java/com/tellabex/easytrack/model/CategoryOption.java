/*
 * Plain holder for a category's type code, two icon resources and label; toString returns the
 * label for display.
 */
package com.tellabex.easytrack.model;

public class CategoryOption {

	public int type;
	public int bigIconRes;
	public int listIconRes;
	public String label;

	public String toString() {
		return label;
	}

}
