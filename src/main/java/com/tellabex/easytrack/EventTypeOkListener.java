/*
 * Handles the OK button of the event type dialog. It saves the selected type, and a checked
 * default checkbox turns off further prompting. It then sets result code 1 and dismisses.
 */
package com.tellabex.easytrack;

import android.util.Log;
import android.view.View;

class EventTypeOkListener implements View.OnClickListener {
	final EventTypeDialog dialog;
	
	EventTypeOkListener(EventTypeDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public void onClick(View v) {
        // If the user never changed the choice, this saves the type that onCreate loaded.
        dialog.typeStore.setEventType(dialog.selectedType);
		dialog.typeStore.setPromptEventType(!dialog.defaultCheckBox.isChecked());
        Log.d("EasyTrack:EventTypeDialog", "save current event type:" + dialog.selectedType);

		dialog.result = 1;
		dialog.dismiss();
	}
}
