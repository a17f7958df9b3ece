/*
 * Dialog for editing one sub-goal's title and start and end times. onCreate inflates the layout,
 * wires the OK, cancel, date and time buttons and fills the fields from the goal, or from its
 * parent's span when the goal has no start yet. The picker listeners keep the fields and the
 * startTime and endTime fields in step. OK runs saveGoal, which validates the input against the
 * parent goal and writes it into the goal. The result is 1 after a successful save, 2 after cancel
 * and otherwise 0.
 */
package com.tellabex.easytrack;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Reminder;
import com.tellabex.easytrack.util.DateTimes;

public class GoalEditDialog extends Dialog {
	Button startDateButton;
	Button startTimeButton;
	Button endDateButton;
	Button endTimeButton;
	private int mode = 1;
	int result = 0;
	/**
	 * The last times stored by the picker listeners. GoalTimeSetListener uses them to keep the
	 * span, and they are null until a picker sets them.
	 */
	Time startTime = null;
	Time endTime = null;
	Goal goal = null;
	
	public GoalEditDialog(Context context, int theme, Goal goal) {
		super(context, theme);
		this.goal = goal;
	}
	
	private void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An empty title shows a toast and returns false before the goal is touched. Otherwise the
	 * note, times and reminder are written before the time checks. A false result from those
	 * checks therefore leaves the goal already changed.
	 */
	boolean saveGoal(Goal goal) {
		boolean saved = true;
		EditText titleEditText = (EditText) findViewById(R.id.sub_goal_title);
		String subTitle = titleEditText.getText().toString();
		if (null == subTitle || subTitle.length() == 0) {
			showToast(getContext().getResources().getString(R.string.error_event_title));
			saved = false;
			return saved;
		}
		// Change tracking only runs when the goal's name is non-empty, and a changed note then
		// marks the goal modified.
		if (goal.getName().length() > 0) {
			String oldTitle = goal.getNote();
			if (null != oldTitle ) {
				if (!oldTitle.equals(subTitle)) {
					goal.markModified();
				}
			}
		}
		goal.setNote(subTitle);
		goal.setTitle("");
		Time newStartTime = DateTimes.parseDateTime(startDateButton.getText().toString(), startTimeButton.getText().toString());
		Time newEndTime = DateTimes.parseDateTime(endDateButton.getText().toString(), endTimeButton.getText().toString());
		if (goal.getName().length() > 0) {
			Time oldStartTime = goal.getStartTime();
			Time oldEndTime = goal.getEndTime();
			// The goal is marked modified when its old end is missing or differs from the new one,
			// or failing that when its old start is missing or differs.
			if (null == oldEndTime 
					|| (null != oldEndTime
					&& oldEndTime.toMillis(false) != newEndTime.toMillis(false))) {
				goal.markModified();
			} else if (null == oldStartTime 
					|| (null != oldStartTime
					&& oldStartTime.toMillis(false) != newStartTime.toMillis(false))) {
				goal.markModified();
			}
		}
		goal.setStartTime(newStartTime);
		goal.setEndTime(newEndTime);
		goal.setRepeatType(0);
		// Each save replaces the goal's reminder with one firing at the new end time with a zero
		// offset.
		Reminder reminder = new Reminder();
		reminder.setReminderOffset(0);
		reminder.setTriggerTime(newEndTime);
		goal.setReminder(reminder);
		Goal parentGoal = goal.getParent();
		// The checks run in this order and only the first failure is reported: start after end,
		// start before the parent's start, then end after the parent's end.
		if (goal.getStartTime().after(goal.getEndTime())) {
			showToast(getContext().getString(R.string.error_event_time));
			saved = false;
		} else if (goal.getStartTime().before(parentGoal.getStartTime())) {
			showToast(getContext().getString(R.string.error_goal_earlier_with_num));
			saved = false;
		} else if (goal.getEndTime().after(parentGoal.getEndTime())) {
			showToast(getContext().getString(R.string.error_goal_later_with_num));
			saved = false;
		}
		return saved;
	}
	
	private void populateFields() {
		EditText titleEditText = (EditText) findViewById(R.id.sub_goal_title);
		titleEditText.setText(goal.getNote());

		// Only the start is tested, so a goal with a start is expected to have an end as well.
		if (null != goal.getStartTime()) {
			startDateButton.setText(DateTimes.formatDate(goal.getStartTime()));
			startTimeButton.setText(DateTimes.formatTime(goal.getStartTime()));
			endDateButton.setText(DateTimes.formatDate(goal.getEndTime()));
			endTimeButton.setText(DateTimes.formatTime(goal.getEndTime()));
		} else {
			Time parentStart = goal.getParent().getStartTime();
			startDateButton.setText(DateTimes.formatDate(parentStart));
			startTimeButton.setText(DateTimes.formatTime(parentStart));
			Time parentEnd = goal.getParent().getEndTime();
			endDateButton.setText(DateTimes.formatDate(parentEnd));
			endTimeButton.setText(DateTimes.formatTime(parentEnd));
		}
	}
	
	public int getResult() {
		return result;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public Goal getGoal() {
		return goal;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_goal_edit);
		
		Button okButton = (Button) findViewById(R.id.sg_ok);
		okButton.setOnClickListener(new GoalOkListener(this));
		
		Button cancelButton = (Button) findViewById(R.id.sg_cancel);
		cancelButton.setOnClickListener(new GoalCancelListener(this));
		
		startDateButton = (Button) findViewById(R.id.start_date);
		// The same click listener class serves both date buttons; the button it is given decides
		// whether the start or the end is edited.
		startDateButton.setOnClickListener(new GoalDateClickListener(this, startDateButton));
		
		startTimeButton = (Button) findViewById(R.id.start_time);
		startTimeButton.setOnClickListener(new GoalTimeClickListener(this, startTimeButton));
		
		endDateButton = (Button) findViewById(R.id.end_date);
		endDateButton.setOnClickListener(new GoalDateClickListener(this, endDateButton));
		
		endTimeButton = (Button) findViewById(R.id.end_time);
		endTimeButton.setOnClickListener(new GoalTimeClickListener(this, endTimeButton));
	
		// The buttons must be looked up before populateFields writes into them.
		populateFields();
	}
}
