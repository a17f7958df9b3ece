/*
 * Asks the editor to confirm deleting its current event; when the editor holds no current event,
 * the click does nothing.
 */
package com.tellabex.easytrack;

import android.view.View;

class DeleteEventClickListener implements View.OnClickListener {

	final EventEditorActivity activity;
	DeleteEventClickListener(EventEditorActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        if (activity.currentEvent != null) {
        	activity.confirmDelete(activity.currentEvent);
        }

	}

}
