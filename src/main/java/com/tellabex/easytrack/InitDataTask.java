/*
 * Merges the event handed over by the editor or the decompose screen into the activity's in-memory
 * list on a background thread, then asks the refresh handler to redraw. The handed-over event is
 * read from the application object and cleared there, so each handover is merged at most once.
 */
package com.tellabex.easytrack;

import android.os.AsyncTask;
import android.util.Log;

import com.tellabex.easytrack.model.Event;

import java.util.ArrayList;
import java.util.Collections;

class InitDataTask extends AsyncTask {

	final EasyTrackActivity activity;
	InitDataTask(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

		/**
		 * Any older copy with the same type and name is dropped, and the new copy is appended
		 * unless sub-goal ids came with it; the list is then re-sorted. Message 1 is sent in both
		 * branches, so the views refresh even when there is nothing to merge.
		 */
		private Void initMemoryData(Void... params) {
            EasyTrackApplication context = (EasyTrackApplication)activity.getApplication();
            Event addedEvent = context.pendingEvent;
            String[] subGoalIds = context.subGoalIds;
            if (addedEvent != null) {
                // The pending event is cleared at once so that a later run does not add the same
                // event again.
                context.pendingEvent = null;
                if (activity.events == null) {
                	activity.events = new ArrayList<Event>();
                }

                Log.d("EasyTrack:EasyTrackActivity", "The new event to check in memory:" + addedEvent.getName());

                for (Event event : activity.events) {
                	Log.d("EasyTrack:EasyTrackActivity", "Check memory data:" + event.getName());
                	if (event.getType() == addedEvent.getType() && 
                			event.getName().equals(addedEvent.getName())) {
                		Log.d("EasyTrack:EasyTrackActivity", "Check memory data, remove old one:" + event.getName());
                		// Drop the old copy of the same event.
                		activity.events.remove(event);
                		// The loop stops after the first match; continuing the for-each loop after
                		// a remove would break its iterator.
                		break;
                	}
                }
                // Only added back when no sub goal ids were handed over.
                if (subGoalIds == null) {
                	activity.events.add(addedEvent);
                }
                // The list is re-sorted by the events' natural order, because the appended event
                // lands at the end.
                Collections.sort(activity.events);
                activity.refreshHandler.sendEmptyMessage(1);
                Log.d("EasyTrack:EasyTrackActivity", "InitDataMemTask: MSG_DATA_REFRESHED");
            } else {
                activity.refreshHandler.sendEmptyMessage(1);
            }
			
            return null;
		}

		@Override
		protected Object doInBackground(Object... params) {
			return initMemoryData();
		}

}
