/*
 * Callback that receives a selected date as a Time.
 */
package com.tellabex.easytrack.widget;

import android.text.format.Time;

public interface OnDateSelectedListener
{
	public void onDateSelected(Time date);
}
