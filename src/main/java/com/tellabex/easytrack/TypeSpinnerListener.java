/*
 * Spinner listener that, while the editor's mode is 1, turns the chosen position into an event
 * type, shows that type's layout and, for every type except 5, adds reminder rows.
 */
package com.tellabex.easytrack;

import android.view.View;
import android.widget.AdapterView;

class TypeSpinnerListener implements AdapterView.OnItemSelectedListener {
	final EventEditorActivity activity;

	TypeSpinnerListener(EventEditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView parent, View view, int position, long id) {
		if (activity.mode == 1) {

			// spinner positions start at 0, event types at 1
			position = position + 1;
			activity.showLayoutForType(position, false);
			// Type 5 returns right after its layout is shown, so no reminder rows are added for
			// it.
			if (position == 5) {
				return;
			}
			activity.addReminderRows(null, true);
		}
	}

	@Override
	public void onNothingSelected(AdapterView parent) {

	}
}
