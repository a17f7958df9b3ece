/*
 * Watches for reminder changes and, on each change, reloads the activity's events through
 * loadEventsWithDialog; the handler passed in sets the thread that receives the callbacks.
 */
package com.tellabex.easytrack;

import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

class ReminderObserver extends ContentObserver {

	final EasyTrackActivity activity;
	public ReminderObserver(EasyTrackActivity activity, Handler handler) {
		super(handler);
		this.activity = activity;
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Log.d("EasyTrack:EasyTrackActivity", "There is reminder change in DB." + selfChange
				);
		activity.loadEventsWithDialog();
	}

}
