package com.tellabex.easytrack;

import android.content.DialogInterface;
import android.widget.TextView;

class SubgoalDialogDismissListener implements DialogInterface.OnDismissListener {

	final AddSubgoalClickListener host;
	SubgoalDialogDismissListener(AddSubgoalClickListener host) {
		super();
		this.host = host;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
    	// Only result 1 counts as confirmed; the new goal is otherwise dropped without touching
    	// the model.
    	if (((GoalEditDialog)dialog).getResult() == 1) {
    		// The goal is added to the model first, and its view is created and attached
    		// afterwards.
    		host.activity.editEvent.addChild(((GoalEditDialog)dialog).getGoal());
            // Relayout the plan view, whose height and bars follow the sub-goals; a layout
            // request on its scroller alone leaves the view measured as it was.
            host.activity.planView.requestLayout();
    		// Add a view for the new subgoal.
            TextView goalView = host.activity.createSubGoalView(((GoalEditDialog)dialog).getGoal());
    		host.activity.subGoalContainer.addView(goalView);
    	}
	}

}
