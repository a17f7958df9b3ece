/*
 * Removes the sub-goal stored as the clicked view's tag from the edited event, the sub-goal list
 * and the plan view. A goal with a non-empty id is recorded in removedSubGoalIds, which confirm
 * hands to the application.
 */
package com.tellabex.easytrack;

import android.view.View;

import com.tellabex.easytrack.model.Goal;

class SubgoalRemoveClickListener implements View.OnClickListener {

	final DecomposeEventActivity activity;
	SubgoalRemoveClickListener(DecomposeEventActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		final Goal goal = (Goal)view.getTag();
		String goalId = goal.getName();
		if (goalId.length() > 0) {
			activity.removedSubGoalIds.add(goalId);
		}
		// The goal is removed from all three places, so the model, the list and the plan bars stay
		// in step.
		activity.editEvent.getChildren().remove(goal);
		activity.subGoalContainer.removeView(view);
		activity.planView.removeGoal(goal);
	}
	
}
