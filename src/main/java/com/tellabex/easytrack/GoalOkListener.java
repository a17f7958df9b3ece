/*
 * Handles the OK button of the goal edit dialog. It saves through saveGoal and dismisses with
 * result 1 only on success, so after a failure the dialog stays open behind its error toast.
 */
package com.tellabex.easytrack;

import android.view.View;

class GoalOkListener implements View.OnClickListener {
	final GoalEditDialog dialog;
	
	GoalOkListener(GoalEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		boolean saved = dialog.saveGoal(dialog.goal);
		if (saved) {
			dialog.result = 1;
			dialog.dismiss();
		}
	}

}
