/*
 * Date picker dialog whose title follows the selected date, showing weekday, day, abbreviated
 * month and year, formatted with the editor activity as context.
 */
package com.tellabex.easytrack;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.widget.DatePicker;

class TitledDatePickerDialog extends DatePickerDialog {
	
	final EventEditorActivity activity;

	public TitledDatePickerDialog(EventEditorActivity activity, Context context,
			OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		this.activity = activity;
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		Time tempTime = new Time();
		// Time.set takes day, month, year in that order; normalize then computes fields such as
		// weekDay before conversion to milliseconds.
		tempTime.set(day, month, year);
		tempTime.normalize(false);
		this.setTitle(DateUtils.formatDateTime(activity, tempTime.toMillis(false),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_SHOW_YEAR
						| DateUtils.FORMAT_ABBREV_WEEKDAY
						| DateUtils.FORMAT_ABBREV_MONTH));
	}

}
