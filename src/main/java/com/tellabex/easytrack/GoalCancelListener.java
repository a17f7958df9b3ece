/*
 * Handles the cancel button of the goal edit dialog: it sets result 2 and dismisses the dialog
 * without calling saveGoal.
 */
package com.tellabex.easytrack;

import android.view.View;

class GoalCancelListener implements View.OnClickListener {
	final GoalEditDialog dialog;
	
	GoalCancelListener(GoalEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.result = 2;
		dialog.dismiss();
	}
}
