/*
 * Event with type code 3 that holds a title and at most one reminder, stored as given and possibly
 * null.
 */
package com.tellabex.easytrack.model;

public class Idea extends Event {
	private String title;
	private Reminder reminder;
	public Idea(){
		
		super.setType(3);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setReminder(Reminder reminder) {
		this.reminder = reminder;
	}

	public Reminder getReminder() {
		return reminder;
	}

	@Override
	public int getTypeCode() {
		return 3;
	}
}
