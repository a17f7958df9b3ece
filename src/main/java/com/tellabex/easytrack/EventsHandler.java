package com.tellabex.easytrack;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 rebinds the event list to the cached adapter; other codes are ignored.
 */
class EventsHandler extends Handler {
	final EventListActivity activity;
	
	EventsHandler(EventListActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			activity.eventListView.setAdapter(activity.eventCache);
			break;
		default:
			break;
		}
	}
}
