/*
 * Event with type code 1 that holds a title, location, description, completion state, repeat code
 * and a reminder list. The repeat code is checked against Event's rule and falls back to 0.
 * Completion is stored as a boolean but read and written as 1 or 0.
 */
package com.tellabex.easytrack.model;

import java.util.ArrayList;

public class ActivityEvent extends Event {

	private String title;
	private int repeat;
	private boolean completed;
	private String location;
	private String description;

	private ArrayList<Reminder> reminders = null;

	public ActivityEvent() {
		super.setType(1);
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Only 1 sets completed; any other value, such as 2 or 0, clears it.
	 */
	public void setCompleted(int i){
		completed=(i==1);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setReminders(ArrayList<Reminder> reminders) {
		// The previously held list is emptied in place before being replaced, unless it is the
		// list passed in.
		if (this.reminders != null && this.reminders != reminders) {
			this.reminders.clear();
		}

		this.reminders = reminders;

	}

	public String getDescription() {

		
		// A null description is replaced by an empty string and kept, so later reads return that
		// same empty value.
		if(description==null) description="";
		return description;
	}

	public void setRepeat(int repeat) {
		if (isValidRepeat(repeat)) {
			this.repeat = repeat;
		} else {
			this.repeat = 0;
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCompleted() {
		return completed ? 1 : 0;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	@Override
	public int getTypeCode() {
		return 1;
	}

	public String getLocation() {

		return location;
	}

	public int getRepeat() {
		return repeat;
	}

	public ArrayList<Reminder> getReminders() {
		return reminders;
	}

}
