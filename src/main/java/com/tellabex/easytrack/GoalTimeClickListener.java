/*
 * Opens a 24-hour time picker seeded from the clicked time field, or from the current time when
 * its text can't be parsed. The chosen time goes to a GoalTimeSetListener bound to the clicked
 * view.
 */
package com.tellabex.easytrack;

import android.app.TimePickerDialog;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellabex.easytrack.util.DateTimes;

class GoalTimeClickListener implements View.OnClickListener {
	final GoalEditDialog goalDialog;
	private TextView timeView = null;
	
	public GoalTimeClickListener(GoalEditDialog goalDialog, TextView timeView) {
		this.goalDialog = goalDialog;
		this.timeView = timeView;
	}

	@Override
	public void onClick(View v) {
		Time currentTime = null;
		if (null != timeView) {
			// the date is only a placeholder, just the time part is used
			currentTime = DateTimes.parseDateTime("2013/10/23", timeView.getText().toString());
		}
		// Covers both a missing field and text that parseDateTime rejects.
		if (null == currentTime) {
			currentTime = new Time();
			currentTime.setToNow();
		}
		// The clicked view is cast to Button, so this listener must only be attached to buttons.
		TimePickerDialog timeDg = new TimePickerDialog(goalDialog.getContext(), 
				new GoalTimeSetListener(goalDialog, (Button) v), 
				currentTime.hour,
				currentTime.minute,
				true);
		timeDg.setCanceledOnTouchOutside(true);
		timeDg.show();
	}

}
