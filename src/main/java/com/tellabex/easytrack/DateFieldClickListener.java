/*
 * Opens a date picker for the clicked button, starting at the date parsed from the given text
 * view, or at today when there is no view or parsing yields null. The picked date goes to a
 * DateSetListener bound to that button.
 */
package com.tellabex.easytrack;

import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellabex.easytrack.util.DateTimes;

class DateFieldClickListener implements View.OnClickListener {
	final EventEditorActivity activity;
	private TextView dateView = null;

	public DateFieldClickListener(EventEditorActivity activity, TextView dateView) {
		this.activity = activity;
		this.dateView = dateView;
	}

	@Override
	public void onClick(View v) {
		Time time = null;
		if (dateView != null) {
			time = DateTimes.parseDate(dateView.getText().toString());
		}
		if (time == null) {
			time = new Time();
			time.setToNow();
		}
		// The clicked view is cast to Button, so this listener fits only buttons.
		TitledDatePickerDialog dlg = new TitledDatePickerDialog(activity, activity,
				new DateSetListener(activity, (Button) v), time.year,
				time.month, time.monthDay);
		dlg.setCanceledOnTouchOutside(true);
		dlg.show();
	}
	
}
