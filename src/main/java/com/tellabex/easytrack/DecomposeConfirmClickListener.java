/*
 * Accepts a decomposition by copying the edited event into the root event, handing that root to
 * the application as its pending event, and finishing with RESULT_OK.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.view.View;

class DecomposeConfirmClickListener implements View.OnClickListener {

	final DecomposeEventActivity activity;
	
	DecomposeConfirmClickListener(DecomposeEventActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		EasyTrackApplication context = (EasyTrackApplication)activity.getApplication();
        activity.rootEvent.copyFrom(activity.editEvent);
        context.pendingEvent = activity.rootEvent;
        // Removed sub-goal ids are handed over only when there are some; with none, subGoalIds
        // keeps whatever the application already holds.
        if (activity.removedSubGoalIds.size() > 0) {
        	context.subGoalIds = activity.removedSubGoalIds.toArray(new String[0]);
        }
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
	}
	
}
