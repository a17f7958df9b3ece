/*
 * Loads all events from the database on its own thread into the service's events list.
 */
package com.tellabex.easytrack.widget;

import com.tellabex.easytrack.model.DbHelper;

class CalendarLoaderThread extends Thread
{
	final CalendarAppWidgetService service;

	CalendarLoaderThread(CalendarAppWidgetService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		if (this.service.events != null)
			this.service.events.clear();
		DbHelper helper = DbHelper.getInstance(this.service.context);
		this.service.events = helper.getAllEvents();
		// dataLoaded is set only after events has been assigned.
		this.service.dataLoaded = true;
	}
}
