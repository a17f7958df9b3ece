/*
 * Handles a date picked for either the start or the end date button of the event editor. It writes
 * the date to the button, rebuilds start and end times from the date and time buttons, and moves
 * the other side by one hour when start would come after end. It then refreshes the repetition
 * choices for the new start time and stores both times on the activity.
 */
package com.tellabex.easytrack;

import android.app.DatePickerDialog;
import android.text.format.Time;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;

import com.tellabex.easytrack.util.DateTimes;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
	final EventEditorActivity activity;
	private Button dateButton;

	public DateSetListener(EventEditorActivity activity, Button dateButton) {
		this.activity = activity;
		this.dateButton = dateButton;
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		// Month arrives zero-based, so month 0 is written as 01; fields are zero-padded to four,
		// two and two digits.
		String dateStr = String.format("%04d/%02d/%02d", year, month + 1, day);
		dateButton.setText(dateStr);

		// correct the begin time and end time if they are in reverse order
		Time startTime, endTime;
		// Compared by identity to tell which button was edited; any other button is handled as the
		// end date.
		if (dateButton == activity.startDateButton) {
			startTime = DateTimes
					.parseDateTime(dateStr, activity.startTimeButton.getText()
							.toString());
			endTime = DateTimes.parseDateTime(activity.endDateButton.getText()
					.toString(), activity.endTimeButton.getText().toString());

			if (endTime != null && startTime != null
					&& startTime.after(endTime)) {
				Time correctEndTime = new Time(startTime);
				// The end becomes one hour after the start; normalize carries an hour of 24 into
				// the next day, so a start at 23:30 gives an end at 00:30 on the following day.
				correctEndTime.hour++;
				correctEndTime.normalize(false);
				endTime = correctEndTime;
				activity.endDateButton.setText(DateTimes.formatDate(correctEndTime));
				activity.endTimeButton.setText(DateTimes.formatTime(correctEndTime));
			}
			// update repeat options
			String[] repeatOptions = Util.getRepeatSummaries(activity, startTime);
			ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(
					activity, R.layout.rep_type_list_item, repeatOptions);
			// store the old position and select this position in the spinner after
			// its adapter is replaced
			int pos = activity.repetitionSpinner.getSelectedItemPosition();
			activity.repetitionSpinner.setAdapter(repeatAdapter);
			activity.repetitionSpinner.setSelection(pos);
		} else {
			startTime = DateTimes
					.parseDateTime(activity.startDateButton.getText().toString(),
							activity.startTimeButton.getText().toString());
			endTime = DateTimes.parseDateTime(dateStr, activity.endTimeButton
					.getText().toString());
			if (endTime != null && startTime != null) {
				if (startTime.after(endTime)) {
					Time correctStartTime = new Time(endTime);
					// The start becomes one hour before the end; normalize borrows a negative hour
					// from the previous day.
					correctStartTime.hour--;
					correctStartTime.normalize(false);
					startTime = correctStartTime;
					activity.startDateButton.setText(DateTimes.formatDate(correctStartTime));
					activity.startTimeButton.setText(DateTimes.formatTime(correctStartTime));
				}
				// update repeat options
				String[] repeatOptions = Util.getRepeatSummaries(activity, startTime);
				ArrayAdapter<String> repeatAdapter = new ArrayAdapter<String>(
						activity, R.layout.rep_type_list_item, repeatOptions);
				// store the old position and select this position in the spinner after
				// its adapter is replaced
				int pos = activity.repetitionSpinner.getSelectedItemPosition();
				activity.repetitionSpinner.setAdapter(repeatAdapter);
				activity.repetitionSpinner.setSelection(pos);
			} else {
				// In this branch, when either time cannot be parsed, the activity's stored times
				// are left as they were.
				return;
			}
		}
		// Times kept here include any one-hour correction made above.
		activity.startTime = startTime;
		activity.endTime = endTime;
	}
	
}
