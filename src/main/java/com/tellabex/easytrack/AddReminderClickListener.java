package com.tellabex.easytrack;

import android.view.View;

/**
 * Forwards clicks to the editor's open-event handler.
 */
class OpenEventClickListener implements View.OnClickListener {
	final EventEditorActivity activity;

	OpenEventClickListener(EventEditorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.onAddReminderClick(null, true);
	}

}
