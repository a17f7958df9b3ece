/*
 * Drives the day highlight label from time axis callbacks. Updates and plain event clicks hide its
 * background. A long click on an event group shows a half-transparent background with black text
 * naming that group's date.
 */
package com.tellabex.easytrack;

import android.graphics.Color;

import com.tellabex.easytrack.util.DateTimes;
import com.tellabex.easytrack.widget.EventGroup;
import com.tellabex.easytrack.widget.TimeAxisListener;

class CalendarDayListener implements TimeAxisListener {

	final EasyTrackActivity activity;
	CalendarDayListener(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onUpdate() {
		// Alpha 0 makes the tinted background fully transparent, so only the white text remains.
		activity.highlightDayText.setBackgroundColor(Color.argb(0, 220, 255, 220));
    	activity.highlightDayText.setTextColor(Color.WHITE);
	}

	@Override
	public void onEventClick(EventGroup evntGrp) {
		activity.highlightDayText.setBackgroundColor(Color.argb(0, 220, 255, 220));
    	activity.highlightDayText.setTextColor(Color.WHITE);
	}

	@Override
	public void onEventLongClick(EventGroup evntGrp) {
		// Alpha 128 of 255 gives a roughly half-transparent light green behind the black text.
		activity.highlightDayText.setBackgroundColor(Color.argb(128, 220, 255, 220));
  	    activity.highlightDayText.setTextColor(Color.BLACK);
  	    // There are two lines: the date as formatted by DateTimes, then as formatted by Util from
  	    // its year, month and day fields.
  	    activity.highlightDayText.setText(DateTimes.formatDate(evntGrp.date) + "\n"
  	    		+ Util.formatDate(evntGrp.date.year, evntGrp.date.month, evntGrp.date.monthDay));
	}
}
