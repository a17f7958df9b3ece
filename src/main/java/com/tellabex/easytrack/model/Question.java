/*
 * Event with type code 4 that holds a title plus a single optional reminder, stored as given, in
 * the same shape as Idea.
 */
package com.tellabex.easytrack.model;

public class Question extends Event {

	private String title;
	private Reminder reminder;
	public Question(){
		
		super.setType(4);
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
		return 4;
	}
}
