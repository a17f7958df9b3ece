/*
 * Opens a GoalDatePickerDialog seeded from the clicked date field, or from today when its text
 * can't be parsed. The picked date goes to a GoalDateSetListener bound to the clicked button.
 */
package com.tellabex.easytrack;

import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tellabex.easytrack.util.DateTimes;

class GoalDateClickListener implements View.OnClickListener {
	final GoalEditDialog goalDialog;
	private TextView dateView = null;
	
	public GoalDateClickListener(GoalEditDialog goalDialog, TextView dateView) {
		this.goalDialog = goalDialog;
		this.dateView = dateView;
	}
	
	@Override
	public void onClick(View v) {
		Time currentTime  = null;
		if (null != dateView) {
			currentTime = DateTimes.parseDate(dateView.getText().toString());
		}
		if (null == currentTime) {
			currentTime = new Time();
			currentTime.setToNow();
		}
		// Time.month is zero-based like the picker's month, so it is passed through unchanged.
		GoalDatePickerDialog dg = new GoalDatePickerDialog(goalDialog, goalDialog.getContext(), 
				new GoalDateSetListener(goalDialog, (Button) v), 
				currentTime.year, 
				currentTime.month, 
				currentTime.monthDay);
		dg.setCanceledOnTouchOutside(true);
		dg.show();
	}

}
