/*
 * Opens the event editor in update mode for a selected agenda item, reaching the main activity
 * through the refresh handler that installed this listener.
 */
package com.tellabex.easytrack;

import android.content.Intent;

import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.widget.OnEventSelectedListener;

class AgendaItemClickListener implements OnEventSelectedListener {

	final RefreshHandler host;
	AgendaItemClickListener(RefreshHandler host) {
		super();
		this.host = host;
	}

	@Override
	public void onEventSelected(Event event) {
		// Clearing the selected time makes the next data refresh scroll the time axis to now
		// instead of to a chosen date.
		host.activity.selectedTime = null;	                    
    	Intent intent = new Intent();
        intent.setClass(host.activity, EventEditorActivity.class);
        intent.setAction("com.tellabex.easytrack.updateevent");
        intent.putExtra("data.eventtype", event.getType());
        // The event's name is sent as its id, and together with the type it identifies the event
        // for the editor.
        intent.putExtra("data.eventid", event.getName());
        host.activity.startActivityForResult(intent, 1);
	}

}
