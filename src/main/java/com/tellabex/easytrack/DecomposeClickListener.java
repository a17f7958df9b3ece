package com.tellabex.easytrack;

import android.content.Intent;
import android.view.View;

import com.tellabex.easytrack.model.Goal;

import java.util.HashMap;

class DecomposeClickListener implements View.OnClickListener {
	final EventEditorActivity activity;	

	DecomposeClickListener(EventEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Goal g;
		EasyTrackApplication ETapp;
		// Editor modes: 1 add, 2 edit, 3 open.
		switch (activity.mode) {
		case 1: // add
			// Each spinner item is a map whose "et_item_id" holds the event type code.
			switch ((Integer) ((HashMap) activity.eventTypeSpinner
					.getSelectedItem())
					.get("et_item_id")) {
			case 2: // goal
				ETapp = (EasyTrackApplication) activity
						.getApplication();
				// reuse a goal already held by the application instead of reading it again
				if (ETapp.eventToDecompose == null || !(ETapp.eventToDecompose instanceof Goal)) {
					g = activity.readGoalEvent();
					// An invalid goal aborts without opening the decomposition screen.
					if (activity.validateGoalEvent(g)) {
						ETapp.eventToDecompose = g;
					} else {
						return;
					}
				}
				Intent i_add = new Intent();
				i_add.setClass(activity, DecomposeEventActivity.class);
				activity.startActivity(i_add);
				break;
			default: // undecomposable event type
				break;
			}
			break;
		case 2: // edit
			if (activity.currentEvent == null
					|| !(activity.currentEvent instanceof Goal)) {
				break;
			}
			ETapp = (EasyTrackApplication) activity
					.getApplication();
			g = (Goal) activity.currentEvent;
			// The form's edits are written into the goal before it is handed to the decomposition screen.
			activity.writeGoalEvent(g);
			// The goal reaches DecomposeEventActivity through the application object, not through
			// the Intent.
			ETapp.eventToDecompose = g;
			Intent i_edit = new Intent();
			i_edit.setClass(activity, DecomposeEventActivity.class);
			activity.startActivity(i_edit);
			break;
		case 3: // open
			ETapp = (EasyTrackApplication) activity.getApplication();
			// Open mode requires currentEvent to be a Goal.
			ETapp.eventToDecompose = (Goal) activity.currentEvent;
			Intent i = new Intent();
			i.setClass(activity, DecomposeEventActivity.class);
			activity.startActivity(i);
			break;
		}

	}
	
}
