/*
 * Callback for a selected value, which it receives as a String.
 */
package com.tellabex.easytrack.widget;

public interface OnValueSelectedListener {
	public void onValueSelected(String number);
}
