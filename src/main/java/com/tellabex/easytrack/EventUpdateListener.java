/*
 * Opens the event editor in update mode for a clicked agenda item, passing the event's type and
 * its name as the id, and expects a result with request code 1.
 */
package com.tellabex.easytrack;

import android.content.Intent;

import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.widget.OnAgendaItemClickListener;

class EventUpdateListener implements OnAgendaItemClickListener {

	final EasyTrackActivity activity;
	EventUpdateListener(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onAgendaItemClicked(Event event) {
		// Clearing the selected time makes the next refresh scroll the time axis to now rather
		// than to an earlier chosen date.
		activity.selectedTime = null;	                    
    	Intent intent = new Intent();
        intent.setClass(activity, EventEditorActivity.class);
        intent.setAction("com.tellabex.easytrack.updateevent");
        intent.putExtra("data.eventtype", event.getType());
        intent.putExtra("data.eventid", event.getName());
        activity.startActivityForResult(intent, 1);
	}

}
