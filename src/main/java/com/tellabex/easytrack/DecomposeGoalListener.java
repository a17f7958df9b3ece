/*
 * Opens a sub-goal edit dialog for a clicked plan item, titled as an update and set to mode 2, and
 * refreshes the plan through a dismiss listener once the dialog closes.
 */
package com.tellabex.easytrack;

class DecomposeGoalListener implements com.tellabex.easytrack.widget.OnPlanItemClickListener {
	final DecomposeEventActivity activity;
	
	DecomposeGoalListener(DecomposeEventActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPlanItemClicked(com.tellabex.easytrack.model.Goal goal) {
		// A null goal is ignored, so no dialog opens.
		if (null != goal) {
			GoalEditDialog dialog = new GoalEditDialog(activity, R.style.customDialog, goal);
			dialog.setTitle(R.string.updatesubgoal);
			dialog.setMode(2);
	        dialog.show();
	        // show() returns at once and the dialog can only be dismissed later, so attaching the
	        // listener after show still catches the dismissal.
	        dialog.setOnDismissListener(new PlanRefreshDismissListener(this));
		}
	}
}
