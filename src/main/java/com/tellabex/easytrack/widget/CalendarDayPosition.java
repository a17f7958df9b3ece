package com.tellabex.easytrack.widget;

/**
 * Holds a day index and an event index for a CalendarView.
 */
class CalendarDayPosition
{
	public int dayIndex;
	public int eventIndex;

	final CalendarView view;

	CalendarDayPosition(CalendarView view)
	{
		this.view = view;
	}
}
