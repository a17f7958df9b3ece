/*
 * Handles the confirm button of the event editor's delete dialog. It cancels the alarms for the
 * event's reminders, deletes the event from the editor's store by its type, and then lets the
 * editor finish. A goal also has each sub-goal id held on the application object deleted before
 * the goal itself.
 */
package com.tellabex.easytrack;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import com.tellabex.easytrack.model.ActivityEvent;
import com.tellabex.easytrack.model.Event;
import com.tellabex.easytrack.model.Goal;
import com.tellabex.easytrack.model.Idea;
import com.tellabex.easytrack.model.Question;
import com.tellabex.easytrack.model.Reminder;

import java.util.Iterator;

class EventDeleteListener implements DialogInterface.OnClickListener {
	final EventEditorActivity activity;
	private Event event = null;
	
	public EventDeleteListener(EventEditorActivity activity, Event event) {
		this.activity = activity;
		this.event = event;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// cancel only removes alarms whose PendingIntent matches the one each reminder rebuilds
		// here.
		AlarmManager mgr = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		// A null event makes the click a no-op, and finishAfterDelete is not called either.
		if (event != null) {
			// event types: 1 activity, 2 goal, 3 idea, 4 question, 5 reminder
			switch (event.getType()) {
			case 5:
				// A reminder event is its own alarm, so it is cancelled directly rather than
				// through a contained reminder.
				Reminder wholeReminder = (Reminder)event;
				mgr.cancel(wholeReminder.createPendingIntent(activity));
				
				activity.eventStore.deleteReminder(wholeReminder);
				break;
			case 3:
				Idea idea = (Idea)event;
				Reminder mReminder = idea.getReminder();
				// Ideas and questions carry at most one reminder, and it may be absent.
				if (null != mReminder) {
					mgr.cancel(mReminder.createPendingIntent(activity));
				}
				activity.eventStore.deleteIdea(idea);
				break;
			case 4:
				Question question = (Question)event;
				Reminder qReminder = question.getReminder();
				if (null != qReminder) {
					mgr.cancel(qReminder.createPendingIntent(activity));
				}
				activity.eventStore.deleteQuestion(question);
				break;
			case 1:
				// This local shadows the field of the same name, so the editor is reached through
				// this.activity for the rest of this case.
				ActivityEvent activity = (ActivityEvent)event;
				Iterator<Reminder> itr = activity.getReminders().iterator();
				while (itr.hasNext()) {
					Reminder aReminder = itr.next();
					mgr.cancel(aReminder.createPendingIntent(this.activity));
				}
				this.activity.eventStore.deleteActivity(activity);
				break;
			case 2:
				Goal goal = (Goal)event;
				Iterator<Reminder> itr2 = goal.getReminders().iterator();
				while (itr2.hasNext()) {
					Reminder gReminder = itr2.next();
					mgr.cancel(gReminder.createPendingIntent(this.activity));
				}
				EasyTrackApplication app = (EasyTrackApplication)this.activity.getApplication();
				// The sub-goal ids come from shared application state, not from the goal. With a
				// null or empty array, only the goal itself is deleted.
				String[] subGoalIds = app.subGoalIds;
				if (null != subGoalIds && subGoalIds.length > 0) {
					for (int i = 0; i < subGoalIds.length; i++) {
						this.activity.eventStore.deleteGoalById(subGoalIds[i]);
					}
				}
				
				this.activity.eventStore.deleteGoal(goal);
				break;
			// Unknown types delete nothing but still reach finishAfterDelete.
			default:
				break;
			}
			this.activity.finishAfterDelete(event);
		}
	}
}
