/*
 * Saves the editor's form when the save button is clicked. In add mode (1), the spinner's selected
 * type picks the submit method that builds and stores a new event. In update mode (2), the current
 * event's type picks the save method. On success it shows a toast, starts the service's reminder
 * refresh, updates widgets, returns the event time to the caller, and hands the event to the
 * application for the main screen to merge.
 */
package com.tellabex.easytrack;

import android.app.Activity;
import android.content.Intent;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Idea;
import com.tellabex.easytrack.model.Question;
import com.tellabex.easytrack.model.Reminder;

import java.util.HashMap;

class SaveEventClickListener implements View.OnClickListener {

	final EventEditorActivity activity;
	SaveEventClickListener(EventEditorActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
        // The label is filled in per type from a format string whose placeholder takes the type's
        // name.
        String label = null;
        switch (activity.mode) {
            case 1: // add event
            	label = activity.getResources().getString(R.string.new_event_saved);
            	// Each spinner item is a map whose et_item_id entry holds the event type as an
            	// Integer, handled here for values 1 to 5.
            	HashMap<?, ?> item = (HashMap<?, ?>)activity.eventTypeSpinner.getSelectedItem();
            	int eventType = ((Integer)item.get("et_item_id")).intValue();
            	switch (eventType) {
            	case 1:
            		// Each submit method returns the stored event or null, and that result becomes
            		// pendingEvent.
            		activity.pendingEvent = activity.submitSingleEvent();
            		label = String.format(label, activity.getString(R.string.activity));
            		break;
            	case 2:
            		activity.pendingEvent = activity.submitGoalEvent();
            		label = String.format(label, activity.getString(R.string.goal));
            		break;
            	case 3:
            		activity.pendingEvent = activity.submitIdeaEvent();
            		label = String.format(label, activity.getString(R.string.idea));
            		break;
            	case 4:
            		activity.pendingEvent = activity.submitQuestionEvent();
            		label = String.format(label, activity.getString(R.string.question));
            		break;
            	case 5:
            		activity.pendingEvent = activity.submitReminderEvent();
            		label = String.format(label, activity.getString(R.string.reminder));
            		break;
            	// Types outside 1 to 5 call no submit method.
            	default:
            		break;
            	}
                // A null result leaves the editor open, with no toast and no result set.
                if (activity.pendingEvent != null) {
                	Log.d("EasyTrack:EventEditorActivity", "Successfully insert new event id:" + activity.pendingEvent.getName() 
                			+ " title:" + activity.pendingEvent.getNote());
                	Toast.makeText(activity,
                			label, Toast.LENGTH_LONG).show();
                	// Trigger reminder update
                	Intent intent = new Intent();
                	intent.setClass(activity, EasyTrackService.class);
                	intent.setAction("com.tellabex.easytrack.action.refreshreminder");
            		activity.startService(intent);
            		// Trigger widget update.
                    activity.sendWidgetUpdate();

                	Intent dataIntent = new Intent();
                	// When the event has no time, -1 is returned instead of milliseconds.
                	Time time = Util.getEventTime(activity.pendingEvent);
                	dataIntent.putExtra("data.createtime", 
                			time == null ? -1 : time.toMillis(false));
            		activity.setResult(Activity.RESULT_OK, dataIntent);

                    EasyTrackApplication context = (EasyTrackApplication)activity.getApplication();
                    // Handing the event to the application lets InitDataTask merge it into the
                    // main list without a database reload. Null sub-goal ids make that merge add
                    // the event back, and refreshNeeded marks that a refresh is due.
                    context.pendingEvent = activity.pendingEvent;
                    context.subGoalIds = null;
                	context.refreshNeeded = true;
                	// Finishing returns the result to the launching activity, and it happens only
                	// in this success branch.
                	activity.finish();
                }
                break;
            case 2: // update event
            	// Update mode needs a loaded event; without one, the click does nothing.
            	if (activity.currentEvent != null) {
                	Log.d("EasyTrack:EventEditorActivity", "Go to update event id:" + activity.currentEvent.getName() 
                			+ " title:" + activity.currentEvent.getNote());
            		label = activity.getResources().getString(R.string.update_event_saved);
                	switch (activity.currentEvent.getType()) {
                	case 1:
                		// The cast follows the type code: 1 is ActivityEvent, 2 Goal, 3 Idea, 4
                		// Question and 5 Reminder. A type that does not match its class throws
                		// ClassCastException.
                		activity.pendingEvent = activity.saveSingleEvent((ActivityEvent)activity.currentEvent);
                		label = String.format(label, activity.getResources().getString(R.string.activity));
                		break;
                	case 2:
                		activity.pendingEvent = activity.saveGoalEvent((Goal)activity.currentEvent);
                		label = String.format(label, activity.getResources().getString(R.string.goal));
                		break;
                	case 3:
                		activity.pendingEvent = activity.saveIdeaEvent((Idea)activity.currentEvent);
                		label = String.format(label, activity.getResources().getString(R.string.idea));
                		break;
                	case 4:
                		activity.pendingEvent = activity.saveQuestionEvent((Question)activity.currentEvent);
                		label = String.format(label, activity.getResources().getString(R.string.question));
                		break;
                	case 5:
                		activity.pendingEvent = activity.saveReminderEvent((Reminder)activity.currentEvent);
                		label = String.format(label, activity.getResources().getString(R.string.reminder));
                		break;
                	default:
                		break;
                	}
                    if (activity.pendingEvent != null) {
                    	Log.d("EasyTrack:EventEditorActivity", "successfully update event id:" + activity.pendingEvent.getName() 
                    			+ " title:" + activity.pendingEvent.getNote());
                    	Toast.makeText(activity,
                    			label, Toast.LENGTH_LONG).show();
                    	// Trigger reminder update
                    	Intent intent = new Intent();
                    	intent.setClass(activity, EasyTrackService.class);
                    	intent.setAction("com.tellabex.easytrack.action.refreshreminder");
                		activity.startService(intent);

                		// The current event is cleared only after a successful save, so a failed
                		// save keeps it loaded in the editor.
                		activity.currentEvent = null;
            			activity.sendWidgetUpdate();
                    	Intent dataIntent = new Intent();
                    	Time time = Util.getEventTime(activity.pendingEvent);
                    	dataIntent.putExtra("data.createtime", 
                    			time == null ? -1 : time.toMillis(false));
                		activity.setResult(Activity.RESULT_OK, dataIntent);
                        EasyTrackApplication context = (EasyTrackApplication)activity.getApplication();
                        context.pendingEvent = activity.pendingEvent;
                        context.subGoalIds = null;
                    	context.refreshNeeded = true;
                        activity.finish();
                    }
            	}
            	break;
        }

	}

}
