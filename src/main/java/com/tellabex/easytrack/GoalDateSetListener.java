/*
 * Applies a picked date to the goal dialog's start or end date button. It keeps the start no later
 * than the end by moving the other side one hour away, and then stores the parsed times on the
 * dialog.
 */
package com.tellabex.easytrack;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.widget.Button;
import android.widget.DatePicker;

import com.tellabex.easytrack.util.DateTimes;

class GoalDateSetListener implements DatePickerDialog.OnDateSetListener {
	final GoalEditDialog goalDialog;
	private Button button = null;
	
	public GoalDateSetListener(GoalEditDialog goalDialog, Button button) {
		this.goalDialog = goalDialog;
		this.button = button;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The picker's zero-based month is shifted, so monthOfYear 0 is written as 01.
		String displayDate = String.format("%04d/%02d/%02d", year, monthOfYear+1, dayOfMonth);
		button.setText(displayDate);
		Time startDateTime = null;
		Time endDateTime = null;
		if (button == goalDialog.startDateButton) {
			startDateTime = DateTimes.parseDateTime(displayDate, goalDialog.startTimeButton.getText().toString());
			endDateTime = DateTimes.parseDateTime(goalDialog.endDateButton.getText().toString(), goalDialog.endTimeButton.getText().toString());
			if (null != startDateTime && null != endDateTime) {
				// A start after the end moves the end to one hour after the new start, with both
				// its date and time buttons rewritten.
				if (startDateTime.after(endDateTime)) {
					endDateTime = new Time(startDateTime);
					endDateTime.hour = endDateTime.hour + 1;
					endDateTime.normalize(false);
					
					goalDialog.endDateButton.setText(DateTimes.formatDate(endDateTime));
					goalDialog.endTimeButton.setText(DateTimes.formatTime(endDateTime));
					
				}
			}
		} else {
			startDateTime = DateTimes.parseDateTime(goalDialog.startDateButton.getText().toString(), goalDialog.startTimeButton.getText().toString());
			endDateTime = DateTimes.parseDateTime(displayDate, goalDialog.endTimeButton.getText().toString());
			// Unlike the start branch, a parse failure here returns before the stored times are
			// touched.
			if (null == startDateTime || null == endDateTime) {
				return;
			}
			// An end before the start pulls the start back to one hour before the end, e.g. an end
			// of 00:30 moves the start to 23:30 on the previous day.
			if (startDateTime.after(endDateTime)) {
				startDateTime = new Time(endDateTime);
				startDateTime.hour = startDateTime.hour-1;
				startDateTime.normalize(false);
				
				goalDialog.startDateButton.setText(DateTimes.formatDate(startDateTime));
				goalDialog.startTimeButton.setText(DateTimes.formatTime(startDateTime));
				
			}
		}
		goalDialog.startTime = startDateTime;
		goalDialog.endTime = endDateTime;
	}
}
