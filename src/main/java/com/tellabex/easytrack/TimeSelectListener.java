/*
 * Reacts to a date picked on the calendar by opening the event editor in add mode for that time,
 * first asking for the event type when the preferences say so.
 */
package com.tellabex.easytrack;

import android.content.Intent;
import android.text.format.Time;

import com.tellabex.easytrack.widget.OnDateSelectedListener;

class TimeSelectListener implements OnDateSelectedListener {

	final EasyTrackActivity activity;
	TimeSelectListener(EasyTrackActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onDateSelected(Time time) {
        EventPreferences prefs = new EventPreferences(activity);

        if (prefs.shouldPromptEventType()) {
        	EventTypeDialog dialog = new EventTypeDialog(activity, R.style.customDialog);
            dialog.setTitle(R.string.setup_event_type);
            dialog.show();
            
            // The time is passed on so that the dismiss listener can open the editor with it after
            // a type is picked.
            dialog.setOnDismissListener(new EventTypeDismissListener(this, time));

        } else {
        	activity.selectedTime = null;	                    
        	Intent intent = new Intent();
            intent.setClass(activity, EventEditorActivity.class);
            intent.setAction("com.tellabex.easytrack.addevent");
            intent.putExtra("data.createtime", time.toMillis(false));
            // The editor is launched for a result with request code 1, the same code the update
            // launches use.
            activity.startActivityForResult(intent, 1);
        }
	}

}
