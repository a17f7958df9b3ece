/*
 * Answers the service stub's syncEvents call by rebuilding the service's reminders.
 */
package com.tellabex.easytrack;

public class ReminderCallback extends EasyTrackServiceStub {

	final EasyTrackService service;
	
	public ReminderCallback(EasyTrackService service) {
		super();
		this.service = service;
	}

	@Override
	public void syncEvents() {
		service.refreshReminders();
	}

}
