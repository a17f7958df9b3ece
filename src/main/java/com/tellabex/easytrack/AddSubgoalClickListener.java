/*
 * Opens a goal editor dialog for a new sub-goal whose parent is the event being decomposed, and
 * registers a dismiss listener that acts on the dialog's outcome.
 */
package com.tellabex.easytrack;

import android.view.View;

import com.tellabex.easytrack.model.Goal;

class AddSubgoalClickListener implements View.OnClickListener {

	final DecomposeEventActivity activity;
	
	AddSubgoalClickListener(DecomposeEventActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
        Goal goal1 = new Goal();
        // Only the parent link is set here; the goal joins the parent's children in the dismiss
        // listener, and only when the dialog reports result 1.
        goal1.setParent(activity.editEvent);
    	GoalEditDialog dialog = new GoalEditDialog(activity, R.style.customDialog, goal1);
        dialog.setTitle(R.string.addsubgoal);
        dialog.setMode(1);
        dialog.show();
        
        dialog.setOnDismissListener(new SubgoalDialogDismissListener(this));
	}
	
}
