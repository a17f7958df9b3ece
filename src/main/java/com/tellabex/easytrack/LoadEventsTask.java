/*
 * Background task that queries the activity's database for events between two times, stores the
 * cursor on the activity and posts message 1 to the activity's handler. The handler rebinds the
 * list on its own thread.
 */
package com.tellabex.easytrack;

import android.os.AsyncTask;
import android.text.format.Time;

class LoadEventsTask extends AsyncTask<Void, Void, Void> {
	final EventListActivity activity;
	private Time startTime;
	private Time endTime;
	
	public LoadEventsTask(EventListActivity activity, Time startTime, Time endTime) {
		this.activity = activity;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
    protected Void loadEvents(Void... params) {
    	// The cursor is assigned before the message is sent, so the handler finds it set when it
    	// runs.
    	activity.cursor = activity.database.getEventsBetween(startTime, endTime);
    	activity.eventsHandler.sendEmptyMessage(1);
        return null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return loadEvents(params);
    }
}
