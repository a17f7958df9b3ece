package com.tellabex.easytrack;

import android.view.View;
import android.view.ViewGroup;

/**
 * Removes the reminder row whose remove button was clicked from reminder_container.
 */
class RemoveReminderListener implements View.OnClickListener {
	final EventEditorActivity activity;

	RemoveReminderListener(EventEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The button sits directly in its row, and the row directly in the container.
		((ViewGroup) activity.findViewById(R.id.reminder_container)).removeView((View) v.getParent());
	}
}
