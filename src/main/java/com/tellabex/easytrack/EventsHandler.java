package com.tellabex.easytrack;

import android.os.Handler;
import android.os.Message;

/**
 * Message 1 hands the loaded cursor to the list adapter and rebinds the event list to it; other
 * codes are ignored.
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
			activity.listAdapter.changeCursor(activity.cursor);
			activity.eventListView.setAdapter(activity.listAdapter);
			break;
		default:
			break;
		}
	}
}
