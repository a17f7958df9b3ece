/*
 * Click listener that calls the event editor's add-reminder handler with null and true, adding one
 * reminder row.
 */
package com.tellabex.easytrack;

import android.view.View;

/**
 * Forwards clicks to the editor's add-reminder handler.
 */
class AddReminderClickListener implements View.OnClickListener {
	final EventEditorActivity activity;

	AddReminderClickListener(EventEditorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.onAddReminderClick(null, true);
	}

}
