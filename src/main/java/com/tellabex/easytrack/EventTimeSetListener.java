/*
 * Applies a picked time to the event editor's start or end time button and keeps the span
 * consistent. Changing the start moves the end so the previous span is kept, and changing the end
 * pulls the start back when it would fall after the end. Both paths store the parsed times on the
 * editor for the next change. The repetition spinner is rebuilt whenever the start moves.
 */
package com.tellabex.easytrack;

import android.app.TimePickerDialog;
import android.text.format.Time;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TimePicker;

import com.tellabex.easytrack.util.DateTimes;

class EventTimeSetListener implements TimePickerDialog.OnTimeSetListener {
	final EventEditorActivity activity;
	private Button button;
	
	public EventTimeSetListener(EventEditorActivity activity, Button button) {
		this.activity = activity;
		this.button = button;
	}
	
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		String displayTime = String.format("%02d:%02d", hourOfDay, minute);
		button.setText(displayTime);
		Time startDateTime = null;
		Time endDateTime = null;
		// The branch is chosen by identity, so only the editor's own start time button counts as a
		// start change.
		if (button == activity.startTimeButton) {
			startDateTime = DateTimes.parseDateTime(activity.startDateButton.getText().toString(), displayTime);
			endDateTime = DateTimes.parseDateTime(activity.endDateButton.getText().toString(), activity.endTimeButton.getText().toString());
			if (null != startDateTime && null != endDateTime) {
				int margin = 1;
				int leftMin = 0;
				// The span is rebuilt from the hour and minute differences of the last stored
				// times, ignoring their dates. It defaults to one hour when either stored time is
				// missing. Example: previous 09:30 to 11:00 gives margin 2 and leftMin -30, and a
				// new start of 14:15 makes the end 16:-15, which normalizes to 15:45.
				if (null != activity.startTime && null != activity.endTime) {
					margin = activity.endTime.hour - activity.startTime.hour;
					leftMin = activity.endTime.minute - activity.startTime.minute;
				}
				// The end keeps the date from the end date button; only its hour and minute are
				// replaced.
				endDateTime.hour = margin + hourOfDay;
				endDateTime.minute = leftMin + minute;
				endDateTime.normalize(false);
				activity.endDateButton.setText(DateTimes.formatDate(endDateTime));
				activity.endTimeButton.setText(DateTimes.formatTime(endDateTime));
				
				// The repetition choices are worded from the start time, so they are rebuilt for
				// the new start. The previous selected position is restored by index.
				String[] items = Util.getRepeatSummaries(activity, startDateTime);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
						R.layout.rep_type_list_item,
						items);
				int selectedIndex = activity.repetitionSpinner.getSelectedItemPosition();
				activity.repetitionSpinner.setAdapter(adapter);
				activity.repetitionSpinner.setSelection(selectedIndex);
			}
		} else {
			startDateTime = DateTimes.parseDateTime(activity.startDateButton.getText().toString(), activity.startTimeButton.getText().toString());
			endDateTime = DateTimes.parseDateTime(activity.endDateButton.getText().toString(), displayTime);
			if (null != startDateTime && null != endDateTime) {
				// An end before the start moves the start to one hour before the end, e.g. an end
				// of 08:20 gives a start of 07:20, and normalize carries the change across
				// midnight.
				if (startDateTime.after(endDateTime)) {
					startDateTime = new Time(endDateTime);
					startDateTime.hour = startDateTime.hour -1;
					startDateTime.normalize(false);
					
					activity.startDateButton.setText(DateTimes.formatDate(startDateTime));
					activity.startTimeButton.setText(DateTimes.formatTime(startDateTime));
					
					String[] items = Util.getRepeatSummaries(activity, startDateTime);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, 
							R.layout.rep_type_list_item, 
							items);
					int selectedIndex = activity.repetitionSpinner.getSelectedItemPosition();
					activity.repetitionSpinner.setAdapter(adapter);
					activity.repetitionSpinner.setSelection(selectedIndex);
				}
			}
		}
		// These are stored even when parsing failed and they are null, so the next start change
		// falls back to the one-hour margin.
		activity.startTime = startDateTime;
		activity.endTime = endDateTime;
	}
}
