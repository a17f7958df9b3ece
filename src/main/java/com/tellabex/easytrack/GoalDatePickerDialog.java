/*
 * A date picker whose title follows the selected date and shows the weekday, abbreviated month,
 * day and year. The goal dialog is used only for its context.
 */
package com.tellabex.easytrack;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.DatePicker;

class GoalDatePickerDialog extends DatePickerDialog {

	final GoalEditDialog goalDialog;
	
	public GoalDatePickerDialog(GoalEditDialog goalDialog, Context context,
			OnDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		this.goalDialog = goalDialog;
	}

	@Override
	public void onDateChanged(DatePicker view, int year,
			int monthOfYear, int dayOfMonth) {
		// The base class is called first so the picker keeps its own date tracking.
		super.onDateChanged(view, year, monthOfYear, dayOfMonth);
		Time when = new Time();
		// Time.set takes day, month and year in that order. normalize fills in derived fields
		// before toMillis.
		when.set(dayOfMonth, monthOfYear, year);
		when.normalize(false);
		setTitle(DateUtils.formatDateTime(goalDialog.getContext(), when.toMillis(false),
				DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH));
	}
}
