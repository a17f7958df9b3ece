/*
 * Applies a picked time to the goal dialog's start or end time button. Changing the start moves
 * the end to keep the previous span, and changing the end pulls the start back when it would fall
 * after the end. The parsed times are then stored on the dialog.
 */
package com.tellabex.easytrack;

import android.app.TimePickerDialog;
import android.text.format.Time;
import android.widget.Button;
import android.widget.TimePicker;

import com.tellabex.easytrack.util.DateTimes;

class GoalTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final GoalEditDialog goalDialog;
	private Button button = null;
	
	public GoalTimeSetListener(GoalEditDialog goalDialog, Button button) {
		this.goalDialog = goalDialog;
		this.button = button;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		String displayTime = String.format("%02d:%02d", hourOfDay, minute);
		button.setText(displayTime);
		Time startDateTime = null;
		Time endDateTime = null;
		if (button == goalDialog.startTimeButton) {
			startDateTime = DateTimes.parseDateTime(goalDialog.startDateButton.getText().toString(), displayTime);
			endDateTime = DateTimes.parseDateTime(goalDialog.endDateButton.getText().toString(), goalDialog.endTimeButton.getText().toString());
			if (null != startDateTime && null != endDateTime) {
				int margin = 1;
				int leftMin = 0;
				// The span is the hour and minute difference of the last stored times, ignoring
				// their dates, or one hour when either is missing. Example: stored 10:00 to 12:45
				// gives margin 2 and leftMin 45, so a new start of 13:30 yields 15:75, which
				// normalizes to 16:15.
				if (null != goalDialog.startTime && null != goalDialog.endTime) {
					margin = goalDialog.endTime.hour - goalDialog.startTime.hour;
					leftMin = goalDialog.endTime.minute - goalDialog.startTime.minute;
				}
				// The end keeps the date from the end date button; only its hour and minute are
				// replaced.
				endDateTime.hour = margin + hourOfDay;
				endDateTime.minute = leftMin + minute;
				endDateTime.normalize(false);
				goalDialog.endDateButton.setText(DateTimes.formatDate(endDateTime));
				goalDialog.endTimeButton.setText(DateTimes.formatTime(endDateTime));
				
			}
		} else {
			startDateTime = DateTimes.parseDateTime(goalDialog.startDateButton.getText().toString(), goalDialog.startTimeButton.getText().toString());
			endDateTime = DateTimes.parseDateTime(goalDialog.endDateButton.getText().toString(), displayTime);
			if (null != startDateTime && null != endDateTime) {
				// An end before the start moves the start to one hour before the end, and
				// normalize carries the change across midnight.
				if (startDateTime.after(endDateTime)) {
					startDateTime = new Time(endDateTime);
					startDateTime.hour = startDateTime.hour -1;
					startDateTime.normalize(false);
					
					goalDialog.startDateButton.setText(DateTimes.formatDate(startDateTime));
					goalDialog.startTimeButton.setText(DateTimes.formatTime(startDateTime));
					
				}
			}
		}
		// Stored even when null after a parse failure, so the next start change falls back to the
		// one-hour margin.
		goalDialog.startTime = startDateTime;
		goalDialog.endTime = endDateTime;
	}
}
