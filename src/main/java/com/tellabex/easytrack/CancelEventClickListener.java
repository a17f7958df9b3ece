/*
 * Cancels the event editor by reporting RESULT_CANCELED and clearing the application's pending
 * event, sub-goal ids and refresh flag before finishing, so InitDataTask finds no event to merge.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.view.View;

class CancelEventClickListener implements View.OnClickListener {

	final EventEditorActivity activity;
	CancelEventClickListener(EventEditorActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.setResult(Activity.RESULT_CANCELED);
		EasyTrackApplication context = (EasyTrackApplication)activity.getApplication();
        context.pendingEvent = null;
        context.subGoalIds = null;
    	context.refreshNeeded = false;
        activity.finish();
	}

}
