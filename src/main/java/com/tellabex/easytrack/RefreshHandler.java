/*
 * Handles message 1, which the loading tasks send when data is ready. It hands the event and
 * weather lists to the time axis, calendar, agenda and weather views, scrolls the time axis, and
 * closes the loading dialog.
 */
package com.tellabex.easytrack;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class RefreshHandler extends Handler {

	final EasyTrackActivity activity;
	RefreshHandler(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1: // MSG_DATA_REFRESHED
            Log.d("EasyTrack:EasyTrackActivity", "EasyTrackActivity MSG_DATA_REFRESHED");
			activity.timeAxis.setEvents(activity.events);
			activity.calendarView.setEvents(activity.events);
			activity.agendaView.setEvents(activity.events);
			// A new click listener instance is set on each refresh; it reaches the activity
			// through this handler.
			activity.agendaView.setOnItemClickedListener(new AgendaItemClickListener(this));
			activity.weatherView.setWeather(activity.weatherRecords);
			
            // A selected time makes the axis scroll to that date once, after which the time is
            // cleared; without one, the axis goes to now.
            if (activity.selectedTime != null) {
				Log.d("EasyTrack:EasyTrackActivity", "Scroll to new event day");
				activity.timeAxis.scrollToDate(activity.selectedTime);
            	activity.selectedTime = null;
            } else {
            	activity.updateTimeAxisToNow();
                Log.d("EasyTrack:EasyTrackActivity", "Scroll to today");
            }
        	Intent intent = activity.getIntent();
        	// Launch code 1 slides up the pull-up view; writing -1 back into the intent keeps
        	// later refreshes from sliding it up again.
        	int code = intent.getIntExtra("code", -1);
        	switch (code) {
        	case 1:
        		intent.putExtra("code", -1);
            	activity.pullUpView.slideUp();
        		break;
            }
			((EasyTrackApplication)activity.getApplication()).refreshNeeded = false;
			// The loading dialog is dismissed and dropped, so a later load can open a fresh one.
			if (activity.loadingDialog != null) {
				activity.loadingDialog.dismiss();
				activity.loadingDialog = null;
			}
            break;
        }
	}

}
