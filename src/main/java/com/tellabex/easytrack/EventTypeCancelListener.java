/*
 * Handles the cancel button of the event type dialog: it sets result code 2 and dismisses the
 * dialog without saving a type.
 */
package com.tellabex.easytrack;

import android.view.View;

class EventTypeCancelListener implements View.OnClickListener {
	final EventTypeDialog dialog;
	
	EventTypeCancelListener(EventTypeDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.result = 2;
		dialog.dismiss();
	}

}
