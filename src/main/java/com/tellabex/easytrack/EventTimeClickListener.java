/*
 * Opens a 24-hour time picker seeded from the clicked time field's text, or from the current time
 * when that text can't be parsed. The chosen time goes to an EventTimeSetListener bound to the
 * clicked view.
 */
package com.tellabex.easytrack;

import android.app.TimePickerDialog;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellabex.easytrack.util.DateTimes;

class EventTimeClickListener implements View.OnClickListener {
	final EventEditorActivity activity;
	private TextView timeView = null;
	
	public EventTimeClickListener(EventEditorActivity activity, TextView timeView){
		this.activity = activity;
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
		TimePickerDialog timeDg = new TimePickerDialog(activity, 
				new EventTimeSetListener(activity, (Button) v),
				currentTime.hour,
				currentTime.minute,
				true);
		timeDg.setCanceledOnTouchOutside(true);
		timeDg.show();
	}
}
