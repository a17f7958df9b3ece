package com.tellabex.easytrack;

import android.content.DialogInterface;

/**
 * Refreshes the plan area after a goal edit dialog closes with result 1; any other result leaves
 * the layout untouched.
 */
class PlanRefreshDismissListener implements DialogInterface.OnDismissListener {

	final DecomposeGoalListener host;
	
	PlanRefreshDismissListener(DecomposeGoalListener host) {
		super();
		this.host = host;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dialog passed in must be a GoalEditDialog, or this cast throws.
		if (((GoalEditDialog)dialog).getResult() == 1) {
			// The plan view lays its bars out again from the edited times.
			host.activity.planView.requestLayout();
			host.activity.planView.invalidate();
		}
	}
}
